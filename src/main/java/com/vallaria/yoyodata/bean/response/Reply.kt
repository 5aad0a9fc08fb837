package com.vallaria.yoyodata.bean.response

/**
 * The host's answer to a call of the SDK: a code (ReplyCode.Success when it went well), a message
 * and the data.
 */
class Reply<T> @JvmOverloads constructor(
    var code: Int,
    var msg: String? = null,
    var data: T? = null,
)
