/*
 * Wraps three requests to YoyoSdkApiService behind one shared instance: querying the latest map
 * file info, reporting a zip file by key, MD5 and size, and acknowledging a zip file by batch ID
 * with a status. Each method starts its own coroutine on Dispatchers.IO and creates the service
 * through HttpClient.instance. It then compares the response code with
 * BaseHttpResponse.CODE_SUCCESS and reports the outcome through actionSuccess or actionError. None
 * of the methods return a result, and they return before the request finishes.
 */
package com.vallaria.yoyonet.http

import com.blankj.utilcode.util.GsonUtils
import com.vallaria.yoyobase.log.SLogUtils
import com.vallaria.yoyobase.log.logE
import com.vallaria.yoyobase.log.logI
import com.vallaria.yoyonet.YoyoNetUtils
import com.vallaria.yoyonet.bean.dto.MapFileDto
import com.vallaria.yoyonet.bean.request.ZipFileNotifyRequest
import com.vallaria.yoyonet.bean.request.ZipFileRequest
import com.vallaria.yoyonet.http.base.BaseHttpResponse
import com.vallaria.yoyonet.utils.getOrEmpty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WebSocketService private constructor() : BaseHttpClient() {

    companion object {

        @Volatile
        private var instance: WebSocketService? = null

        /**
         * Double-checked locking: the first read skips the lock once the instance exists, and the
         * second read inside synchronized stops two racing callers from each building one, so
         * every call returns the same object.
         */
        fun newInstance(): WebSocketService {
            return instance ?: synchronized(this) {
                instance ?: WebSocketService().also {
                    instance = it
                }
            }
        }
    }


    /**
     * 查询最新地图文件信息
     */
    fun downloadMapFile(
        vendorKey: String?,
        actionSuccess: (MapFileDto) -> Unit,
        actionError: (String) -> Unit
    ) {
        // The request and both callbacks run on an IO thread, so a callback that touches UI must
        // switch threads itself.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // If the service returns null, !! throws, and the catch below reports it through
                // actionError; the other two methods behave the same way.
                val mapFile =
                    HttpClient.instance.createService(YoyoSdkApiService::class.java)
                        .downloadMapFile(vendorKey.getOrEmpty())!!
                logI(GsonUtils.getGson().toJson(mapFile))
                if (mapFile.code == BaseHttpResponse.CODE_SUCCESS) {
                    // With code 200 but a null httpBody, actionError gets the message.
                    mapFile.httpBody?.let { downloadFileMsg ->
                        if (mapFile.code == BaseHttpResponse.CODE_SUCCESS) {
                            // This call is inside the try, so an exception thrown by actionSuccess
                            // is also caught and followed by a call to actionError.
                            actionSuccess.invoke(downloadFileMsg)
                        } else {
                            actionError.invoke(mapFile.msg.getOrEmpty())
                        }
                    } ?: actionError.invoke(mapFile.msg.getOrEmpty())
                    logI(GsonUtils.getGson().toJson(mapFile))
                } else {
                    logI(mapFile.msg.toString())
                    actionError.invoke(mapFile.msg.getOrEmpty())
                }
            } catch (e: Exception) {
                // Any failure, including network errors, reports this fixed text; e.message goes
                // only to the log.
                actionError.invoke("七牛云查询文件信息失败")
                logE("下载失败：" + e.message)
                e.printStackTrace()
            }
        }
    }

    /**
     *从七牛云拉取Zip文件信息
     */
    fun uploadZipFile(
        fileKey: String?,
        fileMd5: String?,
        fileSize: Long,
        actionSuccess: () -> Unit,
        actionError: (String) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Arguments are positional: the device serial value from netCallback, the caller's
                // file key, MD5 and size, then the current time in milliseconds.
                val body = ZipFileRequest(
                    YoyoNetUtils.netCallback.getSerialIdToMd5(), fileKey, fileMd5,
                    fileSize, System.currentTimeMillis()
                )
                SLogUtils.i("uploadZipFile:$body")
                val result =
                    HttpClient.instance.createService(YoyoSdkApiService::class.java)
                        .uploadZipFile(body)!!
                logI(GsonUtils.getGson().toJson(result))
                // Code 200 is a success with or without data; a non-200 code or an exception goes
                // to actionError.
                if (result.code == BaseHttpResponse.CODE_SUCCESS) {
                    result.httpBody.let { downloadFileMsg ->
                        if (result.code == BaseHttpResponse.CODE_SUCCESS) {
                            actionSuccess.invoke()
                        } else {
                            actionError.invoke(result.msg.getOrEmpty())
                        }
                    }
                    logI(GsonUtils.getGson().toJson(result))
                } else {
                    logI(result.msg.toString())
                    actionError.invoke(result.msg.getOrEmpty())
                }
            } catch (e: Exception) {
                logI(e.message)
                // Unlike downloadMapFile, this passes the exception's own message on through
                // getOrEmpty instead of a fixed text.
                actionError.invoke(e.message.getOrEmpty())
                e.printStackTrace()
            }
        }
    }

    /**
     *从七牛云拉取Zip文件信息回执
     */
    fun notifyCloudZipFile(
        batchDeviceId: String,
        status: Int,
        actionSuccess: () -> Unit,
        actionError: (String) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val body = ZipFileNotifyRequest().apply {
                    // deviceSn comes from the same netCallback source that uploadZipFile puts
                    // first in ZipFileRequest.
                    deviceSn = YoyoNetUtils.netCallback.getSerialIdToMd5()
                    // The ID arrives as a numeric string and is parsed through Double, so "123.0"
                    // and "1.23E2" both become 123 and "12.9" is truncated to 12. A non-numeric
                    // string throws, which the catch below hands to actionError.
                    batchDeviceId.toDouble().toLong().let { this.batchDeviceId = it }
                    this.status = status
                }
                SLogUtils.i("uploadZipFile:$body")
                val result =
                    HttpClient.instance.createService(YoyoSdkApiService::class.java)
                        .uploadZipFileNotify(body)!!
                logI(GsonUtils.getGson().toJson(result))
                if (result.code == BaseHttpResponse.CODE_SUCCESS) {
                    // httpBody is not read here; a success code alone leads to actionSuccess, even
                    // when the body is null.
                    result.httpBody.let { downloadFileMsg ->
                        if (result.code == BaseHttpResponse.CODE_SUCCESS) {
                            actionSuccess.invoke()
                        } else {
                            actionError.invoke(result.msg.getOrEmpty())
                        }
                    }
                    logI(GsonUtils.getGson().toJson(result))
                } else {
                    logI(result.msg.toString())
                    actionError.invoke(result.msg.getOrEmpty())
                }
            } catch (e: Exception) {
                // Like uploadZipFile, this passes the exception message to actionError, so a
                // failed batchDeviceId parse reports the NumberFormatException text.
                logE(e.message)
                actionError.invoke(e.message.getOrEmpty())
                e.printStackTrace()
            }
        }
    }
}
