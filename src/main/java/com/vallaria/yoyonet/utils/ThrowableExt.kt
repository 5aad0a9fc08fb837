/*
 * Converts any Throwable from a network call into an ErrorInfo holding a user-facing message and a
 * code, and hands it to the optional callback. The exception type picks the branch; branches are
 * checked top to bottom and the first match wins. For HTTP errors, the error body is parsed as
 * JSON to obtain the server's message. The stack trace is printed and logged whether or not a
 * callback is given.
 */
package com.vallaria.yoyonet.utils

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.vallaria.yoyobase.log.SLogUtils
import com.vallaria.yoyobase.log.logE
import com.vallaria.yoyobase.log.logI
import com.vallaria.yoyonet.bean.info.ErrorInfo
import com.vallaria.yoyonet.config.HttpStatusException
import com.vallaria.yoyonet.config.HttpTipConstants.CommonTips
import com.vallaria.yoyonet.http.config.YoyoSdkHttpCode.YoyoSdkHttpErrorCode
import org.apache.http.conn.ConnectTimeoutException
import org.json.JSONObject
import retrofit2.HttpException
import java.lang.reflect.Type
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.net.UnknownServiceException
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLHandshakeException

//异常处理
fun Throwable.dealWithThrowable(actionError: ((errorInfo: ErrorInfo) -> Unit)?) {
    printStackTrace()
    // Without a callback no ErrorInfo is built, and only the two stack-trace logs run.
    if (actionError != null) {
        when {
            this is ConnectException -> actionError?.invoke(
                ErrorInfo(
                    CommonTips.noNetwork,
                    YoyoSdkHttpErrorCode.ERROR_NETWORK
                )
            )

            this is TimeoutException -> actionError?.invoke(
                ErrorInfo(
                    CommonTips.networkTimeout,
                    YoyoSdkHttpErrorCode.TIMEOUT_NETWORK
                )
            )

            this is ConnectTimeoutException -> actionError?.invoke(
                ErrorInfo(
                    CommonTips.networkTimeout,
                    YoyoSdkHttpErrorCode.TIMEOUT_NETWORK
                )
            )

            // Uses the same code as the other timeouts but a different tip text.
            this is SocketTimeoutException -> actionError?.invoke(
                ErrorInfo(
                    CommonTips.networkAiTimeout,
                    YoyoSdkHttpErrorCode.TIMEOUT_NETWORK
                )
            )

            // Passes the exception's own status through as the error code.
            this is HttpStatusException -> actionError?.invoke(
                ErrorInfo(
                    message.orEmpty,
                    status
                )
            )
            this is NoRouteToHostException -> actionError?.invoke(
                ErrorInfo(
                    "当前服务器IP不存在或者网络断开连接",
                    YoyoSdkHttpErrorCode.ERROR_NO_DATA
                )
            )

            this is UnknownHostException -> actionError?.invoke(
                ErrorInfo(
                    "当前网络未连接",
                    YoyoSdkHttpErrorCode.ERROR_NO_DATA
                )
            )
            this is UnknownServiceException -> actionError?.invoke(
                ErrorInfo(
                    "服务器连接异常",
                    YoyoSdkHttpErrorCode.ERROR_NO_DATA
                )
            )
            this is SSLHandshakeException -> {
                // Compares against the whole message, ignoring case, rather than searching for a
                // substring. Any other handshake message goes to the else branch and is shown as
                // is.
                if ("Chain validation failed".equals(message.orEmpty, true)) {
                    actionError?.invoke(
                        ErrorInfo(
                            "证书校验异常,请检查系统时间",
                            YoyoSdkHttpErrorCode.ERROR_NO_DATA
                        )
                    )
                } else {
                    actionError?.invoke(
                        ErrorInfo(
                            message.orEmpty,
                            YoyoSdkHttpErrorCode.ERROR_NO_DATA
                        )
                    )
                }
            }
            else -> {
                // Every remaining type is logged with its message, and with its cause's message
                // when a cause is present, before being mapped.
                logE("throwable $message")
                if (this.cause != null) {
                    logE("getCause : ${cause?.message}")
                }
                if (this is HttpException) {
                    if (this.response()?.errorBody() != null) {
                        try {
                            // Reads the error body as UTF-8 text. A body that is not JSON makes
                            // JSONObject throw and ends in the parse-error branch below.
                            val content = this.response()?.errorBody()?.bytes()
                                ?.let { String(it, Charsets.UTF_8) }
                            val json = JSONObject(content.orEmpty)
                            // optString returns an empty string when the key is missing, and the
                            // text form of a nested object when one is present. So {"error":{...}}
                            // yields that object's JSON for Gson to parse.
                            val msgJson: String = json.optString("error")
                            logI("error $msgJson")
                            // With no error field, msg and code are read directly:
                            // {"msg":"bad","code":40} gives message bad and code 40, and a missing
                            // code becomes -1.
                            val errorBean = if (msgJson.isEmpty()) {
                                ErrorInfo(
                                    json.optString("msg"),
                                    json.optInt("code", -1)
                                )
                            } else {
                                val gson = Gson()
                                val errorBeanType: Type =
                                    object : TypeToken<ErrorInfo?>() {}.type
                                gson.fromJson(msgJson, errorBeanType) as ErrorInfo
                            }
                            actionError?.invoke(errorBean)
                        } catch (e: Exception) {
                            // Any failure while reading or parsing is reported as a data-parse
                            // error instead of being propagated.
                            logE(Log.getStackTraceString(e))
                            actionError?.invoke(
                                ErrorInfo(
                                    "数据解析异常",
                                    YoyoSdkHttpErrorCode.ERROR_NO_DATA
                                )
                            )
                        }
                    } else {
                        // An HttpException without an error body falls back to its own message.
                        actionError?.invoke(
                            ErrorInfo(
                                message.orEmpty,
                                YoyoSdkHttpErrorCode.ERROR_NO_DATA
                            )
                        )
                    }
                } else {
                    // Any other type uses its message, or the fixed fallback text when the message
                    // is null.
                    actionError?.invoke(ErrorInfo(message ?: "异常", YoyoSdkHttpErrorCode.ERROR_NO_DATA))
                }
            }
        }
    }
    SLogUtils.e(Log.getStackTraceString(this))
}
