package com.vallaria.yoyonet.utils

import okhttp3.MediaType
import okhttp3.RequestBody

fun String.Companion.empty(): String = ""

fun String?.getOrEmpty(): String {
    return if (this.isNullOrEmpty() || this == "null") {
        String.empty()
    } else {
        this
    }
}

fun String.toRequestBody():RequestBody{
    val toRequestBody = RequestBody.create(MediaType.parse("application/json"), this)
    return toRequestBody
}
