package com.vallaria.yoyonet.http

/**
 * webservice连接异常.
 */
class WebServiceConnectException(message: String? = "服务器开小差了") : ServerException(message)
