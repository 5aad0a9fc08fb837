/*
 * Envelope whose data field Gson deserializes into a list.
 */
package com.vallaria.yoyonet.http.base

import com.google.gson.annotations.SerializedName

class ListHttpResponse<T> : BaseHttpResponse() {
    @SerializedName("data")
    var httpBody: List<T>? = null
}
