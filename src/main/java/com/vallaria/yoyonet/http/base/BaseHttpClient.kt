/*
 * Builds Retrofit services backed by a freshly built OkHttp client that adds fixed and
 * configurable headers, can optionally move each request to the scheme, host and port of the
 * current url, logs traffic, retries failed connections and persists cookies. The setters change
 * state that createService reads when it builds the service, so they must be called before it. The
 * interceptor reads getUrl() again on every request.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.vallaria.yoyonet.http.base

import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.vallaria.yoyobase.log.logI
import com.vallaria.yoyodata.utils.ScBaseConfig
import com.vallaria.yoyonet.YoyoNetUtils
import com.vallaria.yoyonet.http.config.YoyoSdkHttpHeaderConfig
import com.vallaria.yoyonet.http.delegate.HttpUrlDelegate
import com.vallaria.yoyonet.http.interceptor.YoyoSdkLogInterceptor
import com.vallaria.yoyonet.utils.empty
import com.vallaria.yoyonet.utils.getOrEmpty
import java.util.concurrent.TimeUnit
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

abstract class BaseHttpClient {

    companion object {
        /**
         * okhttp 读写超时 单位毫秒
         */
        private const val TIME_OUT_LONG  = 60000L

        /**
         * 默认 BaseUrl
         */
        private val defaultUrl: String  by HttpUrlDelegate()
    }



    /**
     * api BASE_URL
     */
    private var url : String = String.empty()

    /**
     * If this is set, it beats url as the Retrofit base. The host swap still uses getUrl(), not
     * this value.
     */
    private var baseUrl : String = String.empty()

    /**
     * 是否开启自动ip切换
     */
    private var isAutoChangIp = false


    /**
     * Each call builds a new OkHttpClient with its own cookie jar. The isAutoChangIp value is
     * captured at this moment, so changing it later has no effect on services already created.
     */
    fun <T> createService(serviceClass: Class<T>): T {
        val builder =
            Retrofit.Builder().client(initBuilderClient(isAutoChangIp))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        val apiBaseUrl = if (baseUrl.isEmpty()) url.ifEmpty { defaultUrl } else baseUrl
        return builder.baseUrl(apiBaseUrl).build().create(serviceClass)
    }

    open fun getUrl(): String = url

    /**
     * BaseUrl
     */
    open fun updateUrl(url: String) {
        this.url = url
    }

    private fun initBuilderClient(isAutoChangIp: Boolean): OkHttpClient {
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(TIME_OUT_LONG, TimeUnit.MILLISECONDS)
            .readTimeout(TIME_OUT_LONG, TimeUnit.MILLISECONDS)
        try {

            builder.addInterceptor {  chain ->
                val builder = chain.request().newBuilder()
                builder.addHeader("sn", ScBaseConfig.sn)
                builder.addHeader("Content-Type", "application/json")
                builder.addHeader("version", "3.6.0.6")
                builder.addHeader("SDK-VERSION", "3.6.0.6")
                // The timestamp is taken when the request passes the interceptor, not when the
                // service is built.
                builder.addHeader(
                    "Request-Timestamp",
                    System.currentTimeMillis().toString()
                )
                try {
                    //通用自定义header
                    YoyoSdkHttpHeaderConfig.instance.getCommHeader()?.let {
                        for (map in it) {
                            // addHeader appends rather than replaces, so a custom key matching one
                            // of the fixed headers sends both values.
                            builder.addHeader(map.key, map.value)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                val request: Request = builder.build()
                if (isAutoChangIp && getUrl().getOrEmpty().isNotEmpty()) {
                    // 自动切换 ip: 用 url 的 scheme/host/port 替换请求地址
                    val oldHttpUrl = request.url()
                    HttpUrl.parse(getUrl().getOrEmpty())?.let {
                        val newFullUrl = oldHttpUrl.newBuilder()
                            .scheme(it.scheme())
                            .host(it.host())
                            .port(it.port())
                            .build()
                        // The new request is built from the same builder, so it keeps all the
                        // headers added above.
                        val response = chain.proceed(builder.url(newFullUrl).build())
                        logI("isAutoChangIp : $isAutoChangIp url : ${newFullUrl.url()} code : ${response.code()}")
                        response
                    } ?: chain.proceed(request)
                } else {
                    chain.proceed(request)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        //添加日志拦截器
        builder.addInterceptor(
            YoyoSdkLogInterceptor()
        )
        builder.retryOnConnectionFailure(true) // 失败重试
        // The cookies are stored through SharedPreferences, so YoyoNetUtils.context must already
        // be set when the client is built.
        val cookieJar: CookieJar = PersistentCookieJar(
            SetCookieCache(),
            SharedPrefsCookiePersistor(YoyoNetUtils.context)
        )
        builder.cookieJar(cookieJar)
        return builder.build()
    }

    /**
     * 设置 BaseUrl
     */
    fun setBaseUrl(url: String): BaseHttpClient {
        baseUrl = url
        return this
    }

    /**
     * 自动改变ip
     */
    fun setAutoChangIp(isAutoChangIp: Boolean) : BaseHttpClient {
        this.isAutoChangIp = isAutoChangIp
        return this
    }

}
