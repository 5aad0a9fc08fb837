/*
 * Holds one process-wide, lazily created map of common HTTP headers that callers read with
 * getCommHeader and replace with setCommHeader.
 */
package com.vallaria.yoyonet.http.config

class YoyoSdkHttpHeaderConfig {

    companion object {
        /**
         * 获取单例对象
         */
        val instance: YoyoSdkHttpHeaderConfig
            get() = HeaderHolder.INSTANCE
    }

    private object HeaderHolder {
        val INSTANCE = YoyoSdkHttpHeaderConfig()
    }

    private var header: Map<String, String>? = null

    fun getCommHeader(): Map<String, String>? {
        // A read before any set returns an empty map instead of null.
        if (header == null) {
            header = mutableMapOf()
        }
        return header
    }

    fun setCommHeader(header: Map<String,String>) {
        this.header = header
    }
}
