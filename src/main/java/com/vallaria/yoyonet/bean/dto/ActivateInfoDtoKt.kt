/*
 * Records a device's activation data locally. The sn goes to ScBaseConfig, and five fields are
 * written as Base64-encoded JSON to a file named per scale code and product type under the sn log
 * path.
 */
package com.vallaria.yoyonet.bean.dto

import android.util.Base64
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.GsonUtils
import com.vallaria.yoyobase.utils.MyFileUtils
import com.vallaria.yoyodata.constants.Constant
import com.vallaria.yoyodata.utils.ScBaseConfig
import com.vallaria.yoyonet.YoyoNetUtils
import com.vallaria.yoyonet.utils.getOrEmpty

fun ActivateInfoDto.toSaveDeviceInfo() {
    val mapFile =  YoyoNetUtils.netCallback.getSnMapFile()
    ScBaseConfig.setSn(sn.getOrEmpty())
    // With scale code A1 and product type P, the file is <snLogPath>/A1_P_sn.
    val path = Constant.getSnLogPath()+"/"+YoyoNetUtils.netCallback.getScaleCode()+"_"+ScBaseConfig.getProductType()+"_sn"
    val map = HashMap<String, String>()
    map["sn"] = sn.getOrEmpty()
    map["mark"] = mark.getOrEmpty()
    map["aiKey"] = ai_key.getOrEmpty()
    // The array is nested as a JSON string inside the outer JSON map, so readers must parse it
    // twice; a null array is stored as [].
    map["mac_secret_group"] = GsonUtils.getGson().toJson(mac_secret_group.orEmpty())
    map["cd_key"] = cd_key.getOrEmpty()
    // An empty map from getSnMapFile means nothing is stored yet, so the file is written
    // unconditionally.
    if (mapFile.isNotEmpty()){
        // A missing stored mark gives the string "null", which differs from any real mark, so the
        // file is rewritten.
        if (mapFile["mark"].toString() != mark){//新老mark不一致
            FileUtils.createOrExistsFile(path)
            val jsonStr = GsonUtils.getGson().toJson(map)
            MyFileUtils.writeFile(path, Base64.encodeToString(jsonStr.toByteArray(), Base64.DEFAULT))
        }
    }else{
        FileUtils.createOrExistsFile(path)
        val jsonStr = GsonUtils.getGson().toJson(map)
        MyFileUtils.writeFile(path, Base64.encodeToString(jsonStr.toByteArray(), Base64.DEFAULT))
    }
}
