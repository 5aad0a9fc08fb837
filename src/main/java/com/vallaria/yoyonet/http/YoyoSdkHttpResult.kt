/*
 * Models a request's lifecycle as the sealed HttpResult states Loading, Success, Failure,
 * FeatureFailure and Completed, plus extension helpers that test or unwrap them. Each helper
 * checks the runtime subtype and falls back to null, false or a given default when it doesn't
 * match, so callers never need to cast.
 */
package com.vallaria.yoyonet.http

/*
 *@Description： 请求数据处理
 */

/**
 * 判断当前任务是不是正在加载中
 */
val HttpResult<*>.isLoading: Boolean
    get() = this is HttpResult.Loading

/**
 * 判断当前任务完成状态
 */
val HttpResult<*>.isCompleted: Boolean
    get() = this is HttpResult.Completed

/**
 *  任务开始状态
 */
fun HttpResult<*>.callStart(onStart: () -> Unit) {
    if (this is HttpResult.Loading) onStart()
}

/**
 * 任务是否成功
 */
val HttpResult<*>.succeeded: Boolean
    get() = this is HttpResult.Success && value != null

/**
 * 任务成功结果
 */
fun <T> HttpResult<T>.successOr(fallback: T): T {
    // Only a Success yields its value, and the elvis also replaces a null value, so
    // Success(null).successOr(x) returns x.
    return (this as? HttpResult.Success<T>)?.value ?: fallback
}

/**
 * 任务value
 */
fun <T> HttpResult<T>.getValue(): T? {
    // Behaves like data(): every state other than Success, Failure included, gives null.
    return (this as? HttpResult.Success<T>)?.value
}

/**
 * 当前任务失败结果
 */
val HttpResult<*>.exception: Throwable?
    get() = (this as? HttpResult.Failure)?.throwable

/**
 * 成功时返回数据，否则返回null
 */
fun <T> HttpResult<T>.data(): T? {
    return if (this is HttpResult.Success) value else null
}



/**
 * 通过sealed class来组成请求结果类型：Loading、Success、Failure、FeatureFailure、Completed
 * 将loading、error、success交给每次请求发起方自己处理
 */
sealed class HttpResult<out T> {

    /**
     * 请求加载状态
     */
    object Loading : HttpResult<Nothing>()

    /**
     * 请求成功状态
     */
    data class Success<out T>(
            val value: T
    ) : HttpResult<T>()

    /**
     * 请求异常状态
     */
    data class Failure(
            val throwable: Throwable
    ) : HttpResult<Nothing>()

    /**
     * 服务器端特征码
     */
    data class FeatureFailure(val code: Int, val msg: String) : HttpResult<Nothing>()

    /**
     * 完成状态
     */
    object Completed : HttpResult<Nothing>()


}

/**
 * Being inline, the lambda can return from the enclosing function; it runs only for Success, even
 * when the value is null.
 */
inline fun <T> HttpResult<T>.doSuccess(success: (T) -> Unit) {
    if (this is HttpResult.Success) {
        success(this.value)
    }
}

inline fun <T> HttpResult<T>.doFailure(failure: (Throwable) -> Unit) {
    if (this is HttpResult.Failure) {
        failure(this.throwable)
    }
}
