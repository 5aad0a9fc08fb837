/*
 * Configures a BaseHttpClient with a base URL and an automatic IP-change flag, which is off by
 * default.
 */
package com.vallaria.yoyonet.http.client

import com.vallaria.yoyonet.http.base.BaseHttpClient

class YoyoSdkHttpClient(
    baseUrl: String,
    autoIp: Boolean = false
) : BaseHttpClient() {

    init {
        setBaseUrl(baseUrl)
        setAutoChangIp(autoIp)
    }

}
