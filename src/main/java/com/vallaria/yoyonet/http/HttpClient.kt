/*
 * Builds Retrofit service objects on top of an OkHttp client that adds request headers, logs
 * traffic, retries on connection failure and keeps cookies across runs. Each createService call
 * builds a fresh client and Retrofit instance, with Gson conversion and RxJava2 call adapters,
 * against the baseUrl supplied by BaseUrlDelegate. When host switching is on, the header
 * interceptor rewrites every request onto the host held in url. The shared instance is created
 * lazily through Holder.
 */
package com.vallaria.yoyonet.http

import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.vallaria.yoyodata.utils.ScBaseConfig
import com.vallaria.yoyonet.YoyoNetUtils
import com.vallaria.yoyonet.config.HttpStatusException
import com.vallaria.yoyonet.utils.empty
import com.vallaria.yoyonet.utils.getOrEmpty
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class HttpClient {

    /**
     * An empty backing field reads back as ORG_URL_RELEASE, so callers see the release host until
     * a non-empty value is set.
     */
    var url: String = String.empty()
        get() {
            return field.ifEmpty {
                ORG_URL_RELEASE
            }
        }

    /**
     * Passing null makes the interceptor send the default header set.
     */
    fun <T> createService(serviceClass: Class<T>): T {
        return createService(null, serviceClass)
    }

    /**
     * Host switching is hard-wired off here, so requests go to baseUrl plus the service path.
     */
    fun <T> createService(headerMap: Map<String, String>?, serviceClass: Class<T>): T {
        val builderClient = initBuilderClient(headerMap, false)
        val builder = Retrofit.Builder().client(builderClient).addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .baseUrl(baseUrl)
        return builder.build().create(serviceClass)
    }


    fun initBuilderClient(headerMap: Map<String, String>?, isAutoChangIp: Boolean): OkHttpClient {
        val builder = OkHttpClient.Builder()
        // Both timeouts are 60 * 1000 ms, which is 60 seconds.
        builder.connectTimeout(60 * 1000, TimeUnit.MILLISECONDS).readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
        // This interceptor is added before LogInterceptor, so the logged request already carries
        // these headers and any rewritten host.
        builder.addInterceptor { chain ->
            val originalBuilder = chain.request().newBuilder()
            // If adding a header throws, the stack trace is printed and the request goes on with
            // the headers added so far.
            try {
                // sn is always sent. A non-empty headerMap replaces the four defaults instead of
                // adding to them, so such callers must supply Content-Type themselves.
                originalBuilder.addHeader("sn", ScBaseConfig.sn)
                if (headerMap.isNullOrEmpty()) {
                    originalBuilder.addHeader("Content-Type", "application/json")
                    originalBuilder.addHeader("version", "3.5.0.3")
                    originalBuilder.addHeader("SDK-VERSION", "3.5.0.3")
                    // The timestamp is taken when each request passes through, not when the client
                    // is built.
                    originalBuilder.addHeader("Request-Timestamp", System.currentTimeMillis().toString())
                } else {
                    headerMap.forEach { entries ->
                        originalBuilder.addHeader(entries.key, entries.value)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val request = originalBuilder.build()
            // Redirect the request to the configured host, keeping its path and query
            if (isAutoChangIp && url.getOrEmpty().isNotEmpty()) {
                val oldHttpUrl = request.url
                // This local url shadows the property. An unparseable value gives null, and the
                // request is sent unchanged by the elvis branch.
                val url = this.url.getOrEmpty().toHttpUrlOrNull()
                url?.let {
                    // Only scheme, host and port are replaced. A request with path /x and query
                    // q=1 keeps both, and any path in the configured url is ignored.
                    val newFullUrl = oldHttpUrl.newBuilder().scheme(it.scheme).host(it.host).port(
                        it.port
                    ).build()
                    val response = chain.proceed(originalBuilder.url(newFullUrl).build())
                    // Only on the rewritten path, a 400 is turned into HttpStatusException
                    // carrying the body text; reading it consumes the body.
                    if (response.code == 400) {
                        throw HttpStatusException(response.body?.string())
                    }
                    response
                } ?: chain.proceed(request)
            } else {
                chain.proceed(request)
            }
        }
        builder.addInterceptor(LogInterceptor())
        builder.retryOnConnectionFailure(true)
        // Cookies are stored through SharedPreferences, using the context from YoyoNetUtils on
        // every client build.
        val cookieJar = PersistentCookieJar(
            SetCookieCache(), SharedPrefsCookiePersistor(YoyoNetUtils.getContext())
        )
        builder.cookieJar(cookieJar)
        return builder.build()
    }

    companion object {
        const val ORG_URL_DEBUG = "http://sp.docker.vendor.example/"
        const val ORG_URL_RELEASE = "https://sp.vendor.example/"
        private val baseUrl: String by BaseUrlDelegate()

        val instance: HttpClient
            get() = Holder.INSTANCE
    }

    /**
     * The nested object is initialised on first access to instance, so the client is built lazily
     * and only once.
     */
    private object Holder {
        val INSTANCE = HttpClient()
    }
}
