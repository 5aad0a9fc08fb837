package com.vallaria.yoyonet.http

/**
 * 服务器异常父类
 */
open class ServerException(message: String?) : AppException(message)
