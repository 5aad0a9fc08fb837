package com.vallaria.yoyonet.http.base

/**
 * onResultFailure has an empty default, so it only needs overriding when DataObserver runs with
 * defaultErrorHandling.
 */
interface UIAccessStateEvent {

    /**
     * 显示加载对话框
     * [msg] 加载框显示的文字
     */
    fun showLoading(msg: String = "加载中...")

    /**
     * 隐藏加载对话框
     */
    fun dismissLoading()

    /**
     * 显示toast提示
     * [msg]  toast中显示的文字
     */
    fun showToast(msg: String)

    /**
     * 权限被拒绝提示
     *
     * [deniedPermissions] 申请被拒绝的权限的集合
     */
    fun onRequestPermissionDenied(deniedPermissions: List<String>)

    /**
    用于处理请求成功的行为
     */
    fun onResultSuccess()

    /**
     * 用于处理请求失败的行为
     */
    fun onResultFailure(exception: Throwable?) {}

    /**
     * 用于处理Feature Failure
     */
    fun unhandledFeatureFailure(code: Int, msg: String)
}
