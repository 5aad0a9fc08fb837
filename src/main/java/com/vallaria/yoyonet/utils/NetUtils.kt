package com.vallaria.yoyonet.utils

import com.yanzhenjie.andserver.util.DigestUtils

object NetUtils {

    /**
     * Hex md5 of the UTF-8 bytes of [text].
     */
    fun toMD5(text: String): String = DigestUtils.md5DigestAsHex(text.toByteArray())
}
