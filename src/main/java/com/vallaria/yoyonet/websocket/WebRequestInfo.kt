/*
 * Envelope for socket messages in both directions. uid pairs a reply with its request, msgType
 * selects the handling, and data carries the forwarded request or its result.
 */
package com.vallaria.yoyonet.websocket

import com.blankj.utilcode.util.GsonUtils
import java.util.UUID

class WebRequestInfo {

    //String	请求响应id
    var uid: String? = null

    //String	消息类型
    var msgType: String? = null

    //	非必须	Object	请求类型
    var data: WebResponseInfo? = null

    //保活包
    fun getKeepAliveBody(): String {
        // This mutates the instance itself, so each call overwrites uid and msgType before
        // serializing.
        this.uid = UUID.randomUUID().toString().replace("-", "")
        this.msgType = "1001"
        return this.toJson()
    }

    private fun toJson(): String {
        return GsonUtils.getGson().toJson(this)
    }
}
