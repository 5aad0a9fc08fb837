package com.vallaria.yoyonet.utils

import java.security.MessageDigest

object NetUtils {

    /**
     * Hex md5 of the UTF-8 bytes of [text].
     */
    fun toMD5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
