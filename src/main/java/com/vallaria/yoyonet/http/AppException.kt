package com.vallaria.yoyonet.http

/**
 * 自定义异常信息
 */
open class AppException(message: String?) : RuntimeException(message) {
}
