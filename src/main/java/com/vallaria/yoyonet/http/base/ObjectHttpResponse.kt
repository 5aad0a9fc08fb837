/*
 * Envelope whose data field Gson deserializes into one object.
 */
package com.vallaria.yoyonet.http.base

import com.google.gson.annotations.SerializedName

class ObjectHttpResponse<T> : BaseHttpResponse() {
    @SerializedName("data")
    var httpBody: T? = null
}
