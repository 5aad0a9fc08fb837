/*
 * Describes the latest app version from the server. version_code is a String, so comparing
 * versions as numbers needs parsing first.
 */
package com.vallaria.yoyonet.bean.dto

import com.vallaria.yoyodata.bean.base.BaseBean

class VersionDto :BaseBean(){
    var version_describe:String? = null   // 版本描述
    var version_code:String? = null      // 最新版本 code
    var app_type:Int = 0
    var cloud_url:String? = null         //更新链接
    var md5:String? = null               // app MD5
    var version_id:String? = null      // 版本id
}
