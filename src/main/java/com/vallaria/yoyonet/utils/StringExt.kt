/*
 * String helpers for null-safe defaults and JSON request bodies; the suppression covers the
 * deprecated OkHttp create call.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.vallaria.yoyonet.utils

import okhttp3.MediaType
import okhttp3.RequestBody

fun String.Companion.empty(): String = ""

/**
 * JvmName keeps this getter from clashing with getOrEmpty on the JVM.
 */
@get:JvmName("orEmptyText")
val String?.orEmpty: String
    get() = this ?: String.empty()

fun String?.getOrEmpty(): String {
    return if (this.isNullOrEmpty() || this == "null") {
        String.empty()
    } else {
        this
    }
}

fun String.toRequestBody():RequestBody{
    return RequestBody.create(MediaType.parse("application/json"), this)
}
