/*
 * Turns each HttpResult delivered through a LiveData Observer into reactions on an optional
 * UIAccessStateEvent and on the caller's callbacks. Loading may show a progress view, and Success
 * hands the value to onSuccess. A Failure is logged and usually toasted, the progress view is
 * hidden, and onFailure runs last. If uiEvent is null, only the callbacks and logging take effect.
 * defaultErrorHandling adds only the onResultFailure call; the toasts from handleFailure are shown
 * either way.
 */
package com.vallaria.yoyonet.http.base

import android.arch.lifecycle.Observer
import com.vallaria.yoyobase.log.logE
import com.vallaria.yoyonet.config.HttpTipConstants.CommonTips
import com.vallaria.yoyonet.http.HttpResult
import com.vallaria.yoyonet.http.NetworkConnectException
import com.vallaria.yoyonet.http.WebServiceConnectException
import com.vallaria.yoyonet.http.exception
import com.vallaria.yoyonet.utils.getOrEmpty
import java.io.PrintWriter
import java.io.StringWriter
import java.net.SocketTimeoutException
import retrofit2.HttpException

/**
 * [uiEvent] 用于显示加载进度条、关闭加载进度条
 * [onSuccess] 请求成功的回调
 * [onFailure] 请求失败的回调，用于单独处理失败的结果
 * [showLoadingView] 用于显示加载进度条
 * [defaultErrorHandling] 是否使用默认的异常处理
 */
class DataObserver<T>(
    private val uiEvent: UIAccessStateEvent?,
    private val onSuccess: (T) -> Unit,
    private val onFailure: (Throwable) -> Unit = {},
    private val showLoadingView: Boolean = true,
    private val defaultErrorHandling: Boolean = false
) : Observer<HttpResult<out T>> {
    override fun onChanged(t: HttpResult<out T>?) {
        handleHttpResult(t)
    }

    private fun handleHttpResult(t: HttpResult<out T>?) {
        when (t) {
            is HttpResult.Loading -> {
                if (showLoadingView)
                    uiEvent?.showLoading()
            }
            is HttpResult.Success -> {
                // dismissLoading is not called on Success; the progress view is hidden only when a
                // Failure, FeatureFailure, Completed or unmatched result arrives.
                onSuccess(t.value)
                uiEvent?.onResultSuccess()
            }
            is HttpResult.Failure -> {
                // The order is toast and log first, then the optional onResultFailure, then
                // dismissLoading, and onFailure last, so the caller's handler runs with the
                // progress view already hidden.
                handleFailure(t)
                if (defaultErrorHandling) {
                    val exception = t.exception
                    uiEvent?.onResultFailure(exception)
                }
                uiEvent?.dismissLoading()
                onFailure(t.throwable)
            }
            is HttpResult.FeatureFailure -> {
                // Feature failures carry a code and a message instead of a throwable; they are
                // toasted and forwarded to unhandledFeatureFailure, but onFailure is never invoked
                // for them.
                handleFeatureFailure(t.code, t.msg)
                uiEvent?.dismissLoading()
            }
            is HttpResult.Completed -> {
                uiEvent?.dismissLoading()
            }
            else -> {
                // Also covers a null value pushed by LiveData.
                uiEvent?.dismissLoading()
            }
        }
    }

    private fun handleFeatureFailure(code: Int, msg: String) {
        logE("Feature failure code = $code, msg = $msg")
        uiEvent?.showToast(msg)
        logE("Unhandled feature failure: code = $code, msg = $msg ")
        uiEvent?.unhandledFeatureFailure(code, msg)
    }

    private fun stackTraceText(t: Throwable?): String {
        val sw = StringWriter()
        // use closes the PrintWriter after the trace is written; a null throwable yields an empty
        // string.
        return PrintWriter(sw).use {
            t?.printStackTrace(it)
            sw.toString()
        }
    }

    private fun handleFailure(t: HttpResult.Failure) {
        stackTraceText(t.throwable)
        when(t.throwable) {
            is NetworkConnectException -> {
                uiEvent?.showToast(t.throwable.message.toString())
                logE("NetworkConnectException ==>" + t.throwable.message)
            }
            is HttpException -> {
                // HttpException comes from Retrofit for a non-2xx response; the toast joins the
                // status code and reason phrase, e.g. "404 Not Found".
                val code = t.throwable.code()
                val msg = t.throwable.message()
                logE("HttpException ==>" + t.throwable.response())
                uiEvent?.showToast("$code $msg")
            }
            is SocketTimeoutException -> {
                logE("SocketTimeoutException ==>" + t.throwable)
                // Timeouts show a fixed tip from CommonTips instead of the exception text.
                uiEvent?.showToast(CommonTips.networkAiTimeout)
            }
            is WebServiceConnectException -> {
                val result = t.throwable.message.getOrEmpty()
                uiEvent?.showToast(result)
            }
            is NullPointerException -> {
                // A NullPointerException is only printed and logged, with no toast.
                t.throwable.printStackTrace()
                logE("OtherException ==>" + t.throwable.message)
            }
            else -> {
                uiEvent?.showToast(t.throwable.message.toString())
                t.throwable.printStackTrace()
                logE("OtherException ==>" + t.throwable.message)
            }
        }
    }
}
