/*
 * Response envelope whose JSON "data" field Gson deserializes into a single nullable T.
 */
package com.vallaria.yoyonet.http

import com.google.gson.annotations.SerializedName
import com.vallaria.yoyonet.http.base.BaseHttpResponse

/*
*@Description：http请求返回数据类型：bean
*/
class ObjectHttpResponse<T> : BaseHttpResponse() {
    @SerializedName("data")
    var httpBody: T? = null
}
