/*
 * Qiniu upload configuration: an upload token and the resource domain.
 */
package com.vallaria.yoyonet.bean.dto

import com.vallaria.yoyodata.bean.base.BaseBean

class QiNiuConfigDto :BaseBean(){
    var token: String? = null //七牛token
    var uploadDomain: String? = null //七牛的资源domain
}
