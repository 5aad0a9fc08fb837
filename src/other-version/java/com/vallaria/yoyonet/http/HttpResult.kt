/*
 * Models the states of a network call: Success with a value, Failure with an optional throwable,
 * FeatureFailure with a code and message, and the Loading and Completed singletons. The extension
 * accessors return the value or throwable only for the matching subtype and null otherwise.
 * doSuccess and doFailure run their block only in the matching case. No helper here reads
 * FeatureFailure.
 */
package com.vallaria.yoyonet.http

/**
 * @Description 结果提密封
 */
sealed class HttpResult<out T> {
    data class Success<out T>(val value: T) : HttpResult<T>()

    data class Failure(val throwable: Throwable?) : HttpResult<Nothing>()

    data class FeatureFailure(val code:Int,val msg:String) : HttpResult<Nothing>()

    object Loading : HttpResult<Nothing>()

    object Completed : HttpResult<Nothing>()
}

/**
 * 是否是[Loading]状态
 *
 */
fun HttpResult<*>.isLoading() = this is HttpResult.Loading

fun HttpResult<*>.isCompleted() = this is HttpResult.Completed

fun HttpResult<*>.callStart(onStart:()->Unit){
    if (this is HttpResult.Loading){
        onStart()
    }
}


/**
 * A Success that holds null does not count as succeeded.
 */
val HttpResult<*>.succeeded
    get() = this is HttpResult.Success<*> && value != null

// Value属性和函数

@Suppress("UNCHECKED_CAST")
fun <T> HttpResult<T>.successOr(fallback: T): T {
    // Returns the fallback for every non-Success state, and also for a Success that holds null.
    return (this as? HttpResult.Success<T>)?.value ?: fallback
}

val <T> HttpResult<T>.value: T?
    get() = (this as? HttpResult.Success<T>)?.value


/**
 * 如果Result是失败状态下返回异常，否则返回空。
 *
 */
val HttpResult<*>.exception
    get() = (this as? HttpResult.Failure)?.throwable


// 数据函数


fun <T> HttpResult<out T>.data(): T? {
    return (this as? HttpResult.Success)?.value
}

inline fun <T> HttpResult<out T>.doSuccess(success:(value:T)->Unit){
    (this as? HttpResult.Success)?.let {
        success(it.value)
    }
}

inline fun <T> HttpResult<out T>.doFailure(failure:(e:Throwable?)->Unit){
    (this as? HttpResult.Failure)?.let {
        failure(it.throwable)
    }
}
