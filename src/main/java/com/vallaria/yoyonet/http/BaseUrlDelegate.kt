/*
 * Property delegate that gives every delegated property the same fixed base URL string.
 */
package com.vallaria.yoyonet.http

import kotlin.reflect.KProperty

class BaseUrlDelegate {
    // baseUrl 动态代理
    private val baseUrl: String
        get() = "https://api.service.example/"

    operator fun getValue(thisRef: Any?, property: KProperty<*>): String = baseUrl

}
