package com.vallaria.yoyonet.http

/**
 * 网络不稳定异常
 */
class NetworkConnectException(message: String? = "网络不稳定") : AppException(message)
