/*
 * Tests of the dealWithThrowable extension, which hands an ErrorInfo of message and code to its
 * callback. Network exceptions each get a fixed message and code, and HttpStatusException keeps
 * its message with code 400. Anything else falls back to code 8, and an HTTP error body is parsed
 * for its own message and code.
 */
package com.vallaria.yoyonet.utils

import com.vallaria.yoyonet.bean.info.ErrorInfo
import com.vallaria.yoyonet.config.HttpStatusException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException

@RunWith(RobolectricTestRunner::class)
class ThrowableExtTest {
    private fun info(t: Throwable): ErrorInfo? {
        var info: ErrorInfo? = null
        t.dealWithThrowable { info = it }
        return info
    }

    private fun httpError(body: String) =
        HttpException(Response.error<Any>(401, body.toResponseBody("application/json".toMediaType())))

    @Test
    fun eachKindGetsItsMessageAndCode() {
        assertEquals(ErrorInfo("服务器无法连接,请检查服务器网线后重试", 2), info(ConnectException()))
        assertEquals(ErrorInfo("服务器连接超时,请检查服务器网线是否松动,主机有没有开机", 3), info(SocketTimeoutException()))
        assertEquals(ErrorInfo("bad request", 400), info(HttpStatusException("bad request")))
        assertEquals(ErrorInfo("当前网络未连接", 8), info(UnknownHostException()))
        assertEquals(ErrorInfo("证书校验异常,请检查系统时间", 8), info(SSLHandshakeException("chain validation failed")))
        assertEquals(ErrorInfo("异常", 8), info(IllegalStateException()))
    }

    @Test
    fun httpErrorBodyIsReadInBothForms() {
        // The error field holds JSON as a string. Its code 7 wins over the response's 401 status.
        assertEquals(ErrorInfo("denied", 7), info(httpError("""{"error":"{\"message\":\"denied\",\"code\":7}"}""")))
        assertEquals(ErrorInfo("bad sign", 401), info(httpError("""{"msg":"bad sign","code":401}""")))
        // A body that is not JSON falls back to code 8 rather than to the HTTP status.
        assertEquals(ErrorInfo("数据解析异常", 8), info(httpError("not json")))
    }
}
