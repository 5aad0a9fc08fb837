/*
 * Logs each request and its response without changing either. The request body is copied into a
 * buffer and decoded. Form-style pairs are split into bodyMap, and headers are copied into
 * headerMap. Both are written out as JSON together with the method, URL and raw body. After the
 * call proceeds, the whole response body is buffered and read from a clone, so later readers still
 * get the full body.
 */
package com.vallaria.yoyonet.http

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.vallaria.yoyobase.log.SLogUtils
import com.vallaria.yoyobase.log.logI
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import java.net.URLDecoder
import java.nio.charset.Charset
import java.nio.charset.UnsupportedCharsetException
import java.util.concurrent.ConcurrentHashMap

/**
 * @Description ：日志
 */

class LogInterceptor : Interceptor {

    /**
     * With HTML escaping disabled, characters such as = and < show up literally in the logged
     * JSON.
     */
    val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    private val UTF8: Charset = Charset.forName("UTF-8")

    /**
     * Both maps are cleared at the start of each intercept, so they hold only the request handled
     * most recently.
     */
    val headerMap: ConcurrentHashMap<String, String> = ConcurrentHashMap()
    val bodyMap: ConcurrentHashMap<String, String?> = ConcurrentHashMap()

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        val requestBody: RequestBody? = request.body
        var body: String? = null
        if (requestBody != null) {
            val buffer = Buffer()
            requestBody.writeTo(buffer)
            // Falls back to UTF-8 when there is no content type or it names no charset.
            val charset: Charset = requestBody.contentType()?.charset(UTF8) ?: UTF8
            body = buffer.readString(charset)
        }
        headerMap.clear()
        bodyMap.clear()
        if (!TextUtils.isEmpty(body)) {
            // For a=1&b=x%20y this gives a to 1 and b to x y. In a=b=c, only b is kept as the
            // value.
            val arrayStr = body?.split("&")
            arrayStr?.iterator()?.forEach {
                val strings = it.split("=")
                try {
                    // A piece with no '=' throws at strings[1] and is stored whole under noKey,
                    // which is how a JSON body gets logged. A value that fails to decode is stored
                    // raw.
                    bodyMap[strings[0]] = URLDecoder.decode(strings[1], "UTF-8")
                } catch (e: Exception) {
                    if (strings.size > 1) {
                        bodyMap[strings[0]] = strings[1]
                    } else {
                        bodyMap["noKey"] = strings[0]
                    }
                }
            }
        }
        var headers: Headers = request.headers
        headers.names().iterator().forEach {
            // For a repeated header name, only the single value OkHttp returns for that name is
            // kept.
            headerMap[it] = headers[it] ?: ""
        }
        //请求日志
        logI(
            "发送请求: method：" + request.method + "\nurl：" + request.url + "\n请求头：" +
                    gson.toJson(headerMap) + "\n请求参数: " + gson.toJson(body) + "\n请求参数: " + gson.toJson(bodyMap)
        )


        //得到响应
        val response: Response = chain.proceed(request)
        val responseBody: ResponseBody = response.body!!
        val source: BufferedSource = responseBody.source()
        // Loads the entire response into memory so that the clone below can read all of it.
        source.request(Long.MAX_VALUE) // Buffer the entire body.
        val buffer = source.buffer()

        // Read from a clone so the response body stays unconsumed
        var charset: Charset? = UTF8
        val contentType = responseBody.contentType()
        if (contentType != null) {
            // On an unsupported charset, the error is logged and charset stays UTF-8.
            try {
                charset = contentType.charset(UTF8)
            } catch (e: UnsupportedCharsetException) {
                SLogUtils.e("" + e.message)
            }
        }
        charset?.let {
            val rBody: String = buffer.clone().readString(it)

            //响应日志
            logI("收到响应: code:" + response.code + "\n请求url：" + response.request.url + "\nResponse: " + rBody)
        }

        return response
    }

}
