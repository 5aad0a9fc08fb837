/*
 * Holds the code and msg every response envelope shares; 200 means success.
 */
package com.vallaria.yoyonet.http.base

open class BaseHttpResponse {
    /**
     * 服务器返回状态码
     */
    var code: Int = 0

    /**
     * 错误提示
     */
    var msg: String? = null

    companion object {
        const val CODE_SUCCESS = 200
    }
}
