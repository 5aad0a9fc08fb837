/*
 * Property delegate that returns the API base URL on every read, choosing the test or production
 * address from the debug flag in YoyoNetUtils.netCallback.
 */
package com.vallaria.yoyonet.http.delegate

import com.vallaria.yoyonet.YoyoNetUtils
import kotlin.reflect.KProperty

class HttpUrlDelegate {

    /**
     * 判断如果debug模式则为测试环境地址
     */
    private fun getBaseUrl(): String {
        return if (YoyoNetUtils.netCallback.isDebug()) {
            "http://test.api.example/" //测试环境
        } else {
            "https://api.example/" //线上环境
        }
    }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): String {
        return getBaseUrl()
    }
}
