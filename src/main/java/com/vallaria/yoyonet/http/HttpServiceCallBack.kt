package com.vallaria.yoyonet.http

/**
 * Description： 请求回调
 */
interface HttpServiceCallBack<T : Any> {

    companion object{
        const val ERROR_NETWORK = 2

        const val TIMEOUT_NETWORK = 3

        const val ERROR_NO_DATA = 8

        const val ERROR_PARSE_DATA = 16
    }

    /**
     * 回调接口
     * @param result 接口返回的数据
     */
    fun onHttpServiceFinished(result: T)

    /**
     * @param code 错误码
     * @param msg 错误消息
     */
    fun onHttpServiceError(code: Int, msg: String)
}
