/*
 * Forwards a request, given as URL, HTTP method and body text, to a Retrofit service and reports
 * the outcome through two callbacks. commonTrans runs on an IO coroutine and builds the service
 * with init against the current baseUrl. It then reads the call's result as an ObjectHttpResponse.
 * A success code passes the whole response to actionSuccess, while other codes, unmatched routes
 * and exceptions pass a JSON error string to actionError.
 */
package com.vallaria.yoyonet.websocket

import com.google.gson.Gson
import com.yanzhenjie.andserver.annotation.RequestMethod
import com.vallaria.yoyobase.log.SLogUtils
import com.vallaria.yoyonet.http.BaseHttpClient
import com.vallaria.yoyonet.http.HttpClient
import com.vallaria.yoyonet.http.base.BaseHttpResponse
import com.vallaria.yoyonet.http.YoyoSdkApiService
import com.vallaria.yoyonet.http.base.ObjectHttpResponse
import com.vallaria.yoyonet.utils.getOrEmpty
import com.vallaria.yoyonet.utils.toRequestBody
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class WxApiHttpService private constructor(): BaseHttpClient() {
    /**
     * The one instance is created on first access to this holder, and the JVM serialises that
     * access across threads.
     */
    private object EllaHttpServiceHolder {
        var httpService = WxApiHttpService()
    }

    companion object {
        fun getInstance(): WxApiHttpService = EllaHttpServiceHolder.httpService
        private var isInit = true
    }

    /**
     * Each call builds a new client and Retrofit, so a change to baseUrl applies from the next
     * request on.
     */
    internal fun <T>init(clazz: Class<T>): T {
        val client = HttpClient.instance.initBuilderClient(null, false)
        val retrofit: Retrofit = Retrofit.Builder()
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(baseUrl)
                .build()
        return retrofit.create(clazz)
    }

    /**
     * Where forwarded requests go: the local server (setting; the host points it at its port).
     */
    var baseUrl = "http://0.0.0.0:8888/"

    /**
     * Forwards a request to the matching API call; only POST "/push/notify/SDK" is handled,
     * any other request is answered with [getErrorApi].
     */
    fun commonTrans(url: String, method: String?, content: String?, actionSuccess: (Any) -> Unit, actionError: (String) -> Unit) {
        // The call returns at once, and both callbacks run on an IO dispatcher thread rather than
        // the caller's.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                var response:Any?=null
                // A null method or any method other than POST leaves response null and ends in
                // getErrorApi.
                if (RequestMethod.POST.value() == method){
                    var requestBody = content.getOrEmpty().toRequestBody()
                    if ("/push/notify/SDK" == url){
                        val service = init(YoyoSdkApiService::class.java)
                        response = service.downloadZipFile(requestBody)
                    }
                }
                if (response == null){
                    SLogUtils.i("当前正在进行非定义请求 .... $url" )
                    actionError(getErrorApi())
                    return@launch
                }
                // If the result is of another type, this cast throws, and the catch below reports
                // getError.
                val httpResponse = response as ObjectHttpResponse<*>
                if (httpResponse.code == BaseHttpResponse.CODE_SUCCESS) {
                    // With code 200 but a null httpBody, actionSuccess still gets the response.
                    httpResponse.httpBody?.let {
                        SLogUtils.i("获取数据 === ${Gson().toJson(it)}")
                        actionSuccess(response)
                    } ?: actionSuccess(response)
                }else{
                    // Every non-success code reports the same 500 error, not the server's own
                    // message.
                    actionError(getError())
                }
            } catch (e: Exception) {
                // Exceptions from the network call, the cast or actionSuccess itself all end here.
                actionError(getError())
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns {"code":404,"msg":...} as a string, and if put throws, it returns whatever fields
     * were already set.
     */
    internal fun getErrorApi() = JSONObject().let {
        try {
            it.put("code", 404)
            it.put("msg", "该功能需升级到最新版本才能使用！")
            it.toString()
        }catch (e: Exception) {
            e.printStackTrace()
            it.toString()
        }
    }

    /**
     * Same shape as getErrorApi but with code 500, for failed calls rather than unknown routes.
     */
    internal fun getError() = JSONObject().let {
        try {
            it.put("code", 500)
            it.put("msg", "服务异常")
            it.toString()
        }catch (e: Exception) {
            e.printStackTrace()
            it.toString()
        }
    }
}
