/*
 * Runs the HTTP call described by a cloud message through WxApiHttpService and hands the result to
 * the caller's action as a JSON WebRequestInfo. The reply keeps the caller's uid and msgType, and
 * its data echoes the uri under a single keep-alive header. Both the success and the error
 * callback fill body with ResponseData and invoke action.
 */
package com.vallaria.yoyonet.websocket

import com.blankj.utilcode.util.GsonUtils
import com.vallaria.yoyobase.log.SLogUtils
import com.vallaria.yoyonet.utils.empty

fun forwardHttp(uid: String, msgType: String, info: WebResponseInfo, action: (string: String) -> Unit) {
    SLogUtils.i("开始转发调用商品接口 ==== " + info.uri)
    // Only non-null body.data is serialized; a missing body or data sends an empty string.
    val body = if (info.body?.data != null) {
        GsonUtils.getGson().toJson(info.body?.data)
    } else {
        String.empty()
    }
    val sendInfo = WebRequestInfo()
    sendInfo.uid = uid
    sendInfo.msgType = msgType

    val bodyInfo = WebResponseInfo()
    bodyInfo.uri = info.uri
    bodyInfo.headers = mutableMapOf("Connection" to "keep-alive")

    WxApiHttpService.getInstance().commonTrans(info.uri.orEmpty(), info.method, body, { result: Any ->
        SLogUtils.i("onHttpServiceFinished " + " == " + GsonUtils.getGson().toJson(result))
        // The result is round-tripped through JSON so that whatever type commonTrans returns
        // becomes a ResponseData.
        bodyInfo.body = GsonUtils.fromJson(GsonUtils.toJson(result), ResponseData::class.java)
        sendInfo.data = bodyInfo
        action(toJson(sendInfo))
    }, { errorMsg: String ->
        SLogUtils.i("获取商品数据失败 ==== $errorMsg")
        // errorMsg is parsed as ResponseData JSON, so code and msg are only filled when the error
        // text has that shape.
        bodyInfo.body = GsonUtils.fromJson(errorMsg, ResponseData::class.java)
        sendInfo.data = bodyInfo
        action(toJson(sendInfo))
    })


}

private fun toJson(obj: Any): String {
    return GsonUtils.toJson(obj)
}
