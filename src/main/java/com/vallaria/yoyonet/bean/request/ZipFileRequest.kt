/*
 * Describes an uploaded zip file by device sn, key, MD5, size and upload time. Size and time
 * default to 0, not null. toString labels the output ZipFileBody.
 */
package com.vallaria.yoyonet.bean.request

class ZipFileRequest(
    var deviceSn: String? = null,
    var learnFileKey: String? = null,
    var fileMd5: String? = null,
    var fileSize: Long? = 0,
    var uploadAt: Long? = 0,
)
{
    override fun toString(): String {
        return "ZipFileBody(deviceSn=$deviceSn, learnFileKey=$learnFileKey, fileMd5=$fileMd5, fileSize=$fileSize, uploadAt=$uploadAt)"
    }
}
