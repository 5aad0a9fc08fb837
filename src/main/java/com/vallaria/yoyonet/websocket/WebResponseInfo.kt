/*
 * Mutable, all-nullable holder for a response's URI, method, headers and body.
 */
package com.vallaria.yoyonet.websocket

class WebResponseInfo {
    var uri: String? = null
    var method: String? = null
    var headers: Map<String,Any>? = null
    var body: ResponseData? = null
}
