/*
 * Logs each OkHttp request and response without replacing either. The request body is copied into
 * a buffer, decoded and split into form fields, then logged with the headers before the call
 * proceeds. The response body is then buffered and read from a clone, so the caller still receives
 * it intact. The headerMap and bodyMap fields are shared across calls and cleared at the start of
 * every intercept, so they hold only the latest request's data. Requests whose path contains
 * match/table or sku/skusave are logged through SLogUtils.d, and all others through logI.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.vallaria.yoyonet.http.interceptor

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.vallaria.yoyobase.log.SLogUtils
import com.vallaria.yoyobase.log.logI
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer
import java.net.URLDecoder
import java.nio.charset.Charset
import java.nio.charset.UnsupportedCharsetException
import java.util.concurrent.ConcurrentHashMap

class YoyoSdkLogInterceptor : Interceptor {

    val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    private val UTF8 = Charset.forName("UTF-8")
    val headerMap: ConcurrentHashMap<String, String> = ConcurrentHashMap()
    val bodyMap: ConcurrentHashMap<String, String> = ConcurrentHashMap()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val requestBody = request.body()
        var body: String? = null
        if (requestBody != null) {
            val buffer = Buffer()
            // Serializes the body into a local buffer so that it can be read as text for the log.
            requestBody.writeTo(buffer)
            var charset = UTF8
            val contentType = requestBody.contentType()
            if (contentType != null) {
                // charset(UTF8) returns UTF8 when the content type declares no charset of its own.
                charset = contentType.charset(UTF8)
            }
            if (charset != null) {
                body = buffer.readString(charset)
            }
        }
        headerMap.clear()
        bodyMap.clear()
        if (!TextUtils.isEmpty(body)) {
            // Treats the body as form-encoded, so "a=1&b=x%20y" gives a->1 and b->"x y". Only the
            // first two parts of each pair are used, so "k=a=b" stores k->a.
            val arrayStr = body?.split("&")
            if (arrayStr != null) {
                for (str in arrayStr) {
                    val strings = str.split("=")
                    try {
                        // A pair without '=' throws on strings[1] and lands in the catch, which
                        // stores it under noKey; for example "flag" gives noKey->flag. A value
                        // that fails decoding is stored undecoded.
                        val newStr = URLDecoder.decode(strings[1], "UTF-8")
                        bodyMap[strings[0]] = newStr
                    } catch (e: Exception) {
                        if (strings.size > 1) {
                            bodyMap[strings[0]] = strings[1]
                        } else {
                            bodyMap["noKey"] = strings[0]
                        }
                    }
                }
            }
        }
        val headers = request.headers()
        val names = headers.names()
        for (key in names) {
            headerMap.put(key, headers.get(key) ?: "")
        }
        if (request.url().url().path.contains("match/table") || request.url()
                .url().path.contains("sku/skusave")
        ) {
            SLogUtils.d("发送请求: method：" + request.method() + "\nurl：" + request.url() + "\n请求头：" + gson.toJson(headerMap) + "\n请求参数: " + gson.toJson(
                    body
                ) + "\n请求参数: " + gson.toJson(
                    bodyMap
                )
            )
        } else {
            logI(
                "发送请求: method：" + request.method() + "\nurl：" + request.url() + "\n请求头：" + gson.toJson(
                    headerMap
                ) + "\n请求参数: " + gson.toJson(body) + "\n请求参数: " + gson.toJson(bodyMap)
            )
        }
        val response = chain.proceed(request)
        val responseBody = response.body()!!
        var rBody: String? = null
        val source = responseBody.source()
        // Pulls the whole body into the source's buffer. Reading a clone of that buffer leaves the
        // original bytes for whoever consumes the response.
        source.request(Long.MAX_VALUE)
        val buffer = source.buffer()
        var charset = UTF8
        val contentType = responseBody.contentType()
        if (contentType != null) {
            try {
                // An unsupported declared charset is logged and the UTF8 default is kept.
                charset = contentType.charset(UTF8)
            } catch (e: UnsupportedCharsetException) {
                e.printStackTrace()
                SLogUtils.e("${e.message}")
            }
        }
        if (charset != null) {
            rBody = buffer.clone().readString(charset)
            val requestUrl = response.request().url().url()
            if (requestUrl.path.contains("match/table") || requestUrl.path.contains("sku/skusave")) {
                SLogUtils.d("收到响应: code: + " + response.code() + "\n请求url：" + requestUrl + "\nResponse: " + rBody)
            } else {
                logI("收到响应: code: + " + response.code() + "\n请求url：" + requestUrl + "\nResponse: " + rBody)
            }
        }
        return response
    }
}
