/*
 * Turns each HttpResult delivered to this lifecycle Observer into UI feedback and caller
 * callbacks. onChanged passes the result to handleHttpResult, which switches on its state: Loading
 * may show a spinner, Success hands the value to onSuccess, and Failure and FeatureFailure toast,
 * log and clear loading. All UI work goes through the nullable uiEvent, so a null uiEvent mutes
 * the UI while onSuccess and onFailure still run.
 */
package com.vallaria.yoyonet.http

import android.arch.lifecycle.Observer
import com.vallaria.yoyonet.http.base.UIAccessStateEvent
import com.vallaria.yoyobase.log.logE
import com.vallaria.yoyonet.config.HttpTipConstants.CommonTips
import com.vallaria.yoyonet.utils.getOrEmpty
import java.io.PrintWriter
import java.io.StringWriter
import java.net.SocketTimeoutException
import retrofit2.HttpException

/*
 *@Description： 请求数据处理
 */
class YoyoSdkHttpDataObserver<T>(
        private val uiEvent: UIAccessStateEvent?,
        private val onSuccess: (T) -> Unit,
        private val onFailure: (Throwable) -> Unit = {},
        private val showLoadingView: Boolean = false,
        private val defaultErrorHandling: Boolean = false
) : Observer<HttpResult<T>> {
    override fun onChanged(t: HttpResult<T>?) {
        handleHttpResult(t)

    }

    private fun handleHttpResult(t: HttpResult<T>?) { when (t) {
        is HttpResult.Loading -> {
            // The spinner appears only when the caller opted in through showLoadingView; otherwise
            // Loading is ignored.
            if (showLoadingView) uiEvent?.showLoading()
        }
        is HttpResult.Success -> {
            onSuccess(t.value)
            // Loading is not dismissed here; only the Failure, FeatureFailure, Completed and null
            // branches dismiss it.
            uiEvent?.onResultSuccess()
        }
        is HttpResult.Failure -> {
            // Order: the type-specific toast and log come first, then the optional default error
            // handling, then loading is dismissed, and onFailure runs last.
            handleFailure(t)
            if (defaultErrorHandling)
                uiEvent?.onResultFailure(t.exception)
            uiEvent?.dismissLoading()
            onFailure(t.throwable)
        }
        is HttpResult.FeatureFailure -> {
            // Server feature codes never reach onFailure; callers learn of them only through
            // uiEvent.
            handleFeatureFailure(t.code, t.msg)
            uiEvent?.dismissLoading()
        }
        is HttpResult.Completed -> {
            uiEvent?.dismissLoading()
        }
        else -> {
            // HttpResult is sealed and every subtype is matched above, so only a null result
            // reaches this branch.
            uiEvent?.dismissLoading()
        }
    } }


    /**
     * 处理服务器端返回的错误
     */
    private fun handleFeatureFailure(code: Int, msg: String) {
        // The server's message is toasted as is, and the code goes on to
        // uiEvent.unhandledFeatureFailure.
        uiEvent?.showToast(msg)
        //处理非预期code
        logE("Unhandled feature failure: code = $code, msg = $msg ")
        uiEvent?.unhandledFeatureFailure(code, msg)
    }


    // Prints the stack trace into a string buffer, so a null throwable yields an empty string; use
    // closes the writer before the buffer is read.
    private fun stackTraceText(t: Throwable?): String {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        pw.use {
            t?.printStackTrace(it)
        }
        return sw.toString()
    }

    /**
     * 处理各种异常
     */
    private fun handleFailure(t: HttpResult.Failure) {
        stackTraceText(t.throwable)
        // The toast text depends on the exception type; a NullPointerException is only logged and
        // shows no toast.
        when (t.throwable) {
            is NetworkConnectException -> {
                uiEvent?.showToast("${t.throwable.message}")
                logE("NetworkConnectException >> ${t.throwable.message}")
            }
            is HttpException -> {

                val code: Int = t.throwable.code()
                val message: String? = t.throwable.message()
                // The toast shows the status code, then the reason, e.g. "404 Not Found".
                uiEvent?.showToast("$code" + " " + "$message")
                logE("HttpException >> " + t.throwable.response())
            }

            is SocketTimeoutException -> {
                // Timeouts show a fixed tip from CommonTips instead of the exception's own
                // message.
                uiEvent?.showToast(CommonTips.networkAiTimeout)
                logE("SocketTimeoutException >> ${t.throwable}")
            }
            is WebServiceConnectException -> {
                // This type shows a toast but writes no log.
                uiEvent?.showToast(t.throwable.message.getOrEmpty())
            }

            is NullPointerException -> {
                t.throwable.printStackTrace()
                logE("OtherException >> ${t.throwable.message}")
            }
            else -> {
                uiEvent?.showToast(t.throwable?.message.toString())
                t.throwable?.printStackTrace()
                logE("OtherException >> ${t.throwable?.message}")
            }
        }
    }


}
