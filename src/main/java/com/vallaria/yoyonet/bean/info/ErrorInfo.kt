package com.vallaria.yoyonet.bean.info

/*
*@Description： 错误反馈信息
*/
data class ErrorInfo(
    var message: String,
    var code: Int
)
