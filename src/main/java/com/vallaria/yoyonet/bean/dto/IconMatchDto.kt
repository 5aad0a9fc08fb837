/*
 * Icon matching rules, plus the time of the last request.
 */
package com.vallaria.yoyonet.bean.dto

import com.vallaria.yoyodata.bean.IconMatchInfo
import com.vallaria.yoyodata.bean.base.BaseBean

class IconMatchDto :BaseBean(){
    /**
     * Only black is exposed to Java as a bare field.
     */
    @JvmField
    var black:List<String>? = null//黑名单
    var replace:List<String>? = null//置换
    var match:List<IconMatchInfo>? = null//关键字
    var lastTime:String? = null //上次请求时间
}
