/*
 * Wraps a suspend call in a Flow of HttpResult. It checks network access, runs the call, and
 * rejects any result that is not a BaseHttpResponse or whose code is not CODE_SUCCESS. Otherwise
 * it saves the result, then emits it mapped. Thrown errors become Failure, Completed comes last,
 * and the work runs on Dispatchers.IO.
 */
package com.vallaria.yoyonet.http

import com.vallaria.yoyonet.YoyoNetUtils
import com.vallaria.yoyonet.http.base.BaseHttpResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion

abstract class BaseHttpClient {

    fun <ResultType, RequestType> networkBoundResource(
        createCall: suspend () -> RequestType,
        saveCallResult: suspend (RequestType) -> Unit = {},
        mapper: (RequestType) -> ResultType,
    ): Flow<HttpResult<ResultType>> = flow {
        if (!YoyoNetUtils.netCallback.hasNetworkAccess()) {
            emit(HttpResult.Failure(NetworkConnectException()))
            return@flow
        }
        val apiResponse = createCall()
        // The type check also smart-casts apiResponse, so code and msg can be read below.
        if (apiResponse !is BaseHttpResponse) {
            emit(
                HttpResult.Failure(
                    HttpBodyParseException()
                )
            )
            return@flow
        }
        // 处理http请求状态
        if (apiResponse.code != BaseHttpResponse.CODE_SUCCESS) {
            emit(
                // 处理http非200异常
                HttpResult.Failure(
                    WebServiceConnectException(apiResponse.msg)
                )
            )
            return@flow
        }
        // saveCallResult runs before mapper, so a save that throws is caught and emitted as
        // Failure instead of Success.
        saveCallResult(apiResponse)
        emit(HttpResult.Success(mapper(apiResponse)))
    }.catch {
        emit(HttpResult.Failure(it))
    }.onCompletion {
        emit(HttpResult.Completed)
    }.flowOn(Dispatchers.IO)
}
