/*
 * Signals a response body of unexpected type, with a default message.
 */
package com.vallaria.yoyonet.http

class HttpBodyParseException(message: String? = "数据格式不匹配") : ServerException(message)
