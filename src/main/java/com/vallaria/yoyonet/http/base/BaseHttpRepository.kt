/*
 * Turns one network call into a Flow of HttpResult: Loading, then Failure or Success, then
 * Completed. Callers supply a suspend call, an optional save step and a mapper; the work runs on
 * Dispatchers.IO and thrown exceptions become Failure.
 */
package com.vallaria.yoyonet.http.base

import com.vallaria.yoyobase.utils.hasNetworkAccess
import com.vallaria.yoyonet.http.HttpBodyParseException
import com.vallaria.yoyonet.http.HttpResult
import com.vallaria.yoyonet.http.NetworkConnectException
import com.vallaria.yoyonet.http.WebServiceConnectException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion

abstract class BaseHttpRepository {
    inline fun <ResultType, RequestType> networkBoundResource(
        crossinline createCall: suspend () -> RequestType,
        crossinline saveCallResult: suspend (RequestType) -> Unit = ::saveNothing,
        crossinline mapper: (RequestType) -> ResultType
    ): Flow<HttpResult<ResultType>> = flow<HttpResult<ResultType>> {
        emit(HttpResult.Loading)

        // Returning early still lets onCompletion emit Completed.
        if (!hasNetworkAccess) {
            emit(HttpResult.Failure(NetworkConnectException()))
            return@flow
        }

        val apiResponse = createCall()

        // Only a BaseHttpResponse exposes code and msg; other types count as a parse failure.
        if (apiResponse !is BaseHttpResponse) {
            // 解析出错
            emit(HttpResult.Failure(HttpBodyParseException()))
            return@flow
        }

        // A non-success code reports the server's msg and skips saving and mapping.
        if (apiResponse.code != BaseHttpResponse.CODE_SUCCESS) {
            emit(HttpResult.Failure(WebServiceConnectException(apiResponse.msg)))
            return@flow
        }

        // Saving precedes mapping; a throw here yields Failure instead of Success.
        saveCallResult(apiResponse)

        emit(HttpResult.Success(mapper(apiResponse)))
    }.catch {
        // 网络请求异常
        emit(HttpResult.Failure(it))
    }.onCompletion {
        // 网络请求完成
        emit(HttpResult.Completed)
    }.flowOn(Dispatchers.IO)
}

@PublishedApi
internal suspend fun <RequestType> saveNothing(result: RequestType) {}
