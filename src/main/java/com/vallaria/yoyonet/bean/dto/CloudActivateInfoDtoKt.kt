/*
 * Stores cloud activation data. It sets the sn in ScBaseConfig, then always replaces the sn file
 * for the given code with Base64-encoded JSON of five fields.
 */
package com.vallaria.yoyonet.bean.dto

import android.util.Base64
import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.GsonUtils
import com.vallaria.yoyodata.constants.Constant
import com.vallaria.yoyodata.utils.ScBaseConfig
import com.vallaria.yoyonet.utils.getOrEmpty

fun CloudActivateInfoDto.toSaveActivateInfo(code: String) {
    ScBaseConfig.setSn(sn.getOrEmpty())
    val map = HashMap<String, String>()
    map["sn"] = sn.getOrEmpty()
    map["mark"] = mark.getOrEmpty()
    map["mac_secret_group"] = GsonUtils.getGson().toJson(mac_secret_group.orEmpty())
    map["cd_key"] = cd_key.getOrEmpty()
    map["aiKey"] = ai_key.getOrEmpty()
    val path =  Constant.getSnLogPath()+"/"+code+"_"+ScBaseConfig.getProductType()+"_sn"
    // The old file is deleted and the directory created first, so the write works on a fresh
    // device. Unlike toSaveDeviceInfo, no mark comparison is made.
    FileUtils.delete(path)
    FileUtils.createOrExistsDir(Constant.getSnLogPath())
    FileUtils.createOrExistsFile(path)
    FileIOUtils.writeFileFromBytesByStream(
        path,
        Base64.encodeToString(GsonUtils.getGson().toJson(map).toByteArray(), Base64.DEFAULT).toByteArray()
    )
}
