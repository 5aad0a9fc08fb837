/*
 * Fields of a zip file status notification, with preset counts and remarks.
 */
package com.vallaria.yoyonet.bean.request

class ZipFileNotifyRequest {
    var deviceSn:String?=null
    var status:Int?=null
    var total=100
    var batchDeviceId:Long?=null
    var successfully=10
    var remarks="www.baidu.com"
}
