/*
 * Holds the code, msg and data of a forwarded call's result, as parsed by forwardHttp.
 */
package com.vallaria.yoyonet.websocket

class ResponseData {
    constructor(code: Int?, msg: String?) {
        this.code = code
        this.msg = msg
        this.data = null
    }

    var code: Int? = null//接口返回值 code码
    var msg: String? = null//接口返回值 msg，接口失败原因
    var data: Any? = null //返回商品数据
}
