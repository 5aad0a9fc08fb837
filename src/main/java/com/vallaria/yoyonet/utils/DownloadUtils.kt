/*
 * Downloads a zip archive into the SKU directory and hands the result to a callback. A caller
 * takes the shared instance, passes a URL, and gets back either the downloaded File or null. Null
 * covers a URL that OkHttp rejects, a reported download failure, a file of 100 bytes or less, and
 * an exception thrown while starting the request.
 */
package com.vallaria.yoyonet.utils

import android.util.Log

import cn.finalteam.okhttpfinal.FileDownloadCallback
import cn.finalteam.okhttpfinal.HttpRequest

import com.blankj.utilcode.util.FileUtils
import com.vallaria.yoyobase.log.SLogUtils
import com.vallaria.yoyodata.constants.Constant

import java.io.File

import okhttp3.Request

class DownloadUtils private constructor(){


    fun downloadZipFile(url:String?,action:(File?)->Unit){
        FileUtils.createOrExistsDir(Constant.pathSku)
        // The millisecond timestamp gives each call its own file name, so downloads started in
        // different milliseconds never write the same file.
        val file = File(Constant.pathSku + "/sku_map_" + System.currentTimeMillis() + ".zip")
        try {
            val canDownload = isCanDown(url)
            if(!canDownload){
                SLogUtils.e("下载失败,下载地址异常")
                action.invoke(null)
                return
            }
            HttpRequest.download(url, file, object : FileDownloadCallback() {
                override fun onFailure() {
                    super.onFailure()
                    SLogUtils.e("下载失败")
                    action.invoke(null)
                }

                override fun onDone() {
                    super.onDone()
                    SLogUtils.i("file ===" + file.absolutePath + " length === " + file.length())
                    // A result of 100 bytes or less counts as failure, so a 100-byte body reaches
                    // the callback as null.
                    if (file.exists() && file.length() > 100) {
                        SLogUtils.i("下载zip成功")
                        action.invoke(file)
                    } else {
                        action.invoke(null)
                    }
                }
            })
        } catch (e: java.lang.Exception) {
            // Exceptions thrown while checking the URL or starting the download end here, and the
            // callback still receives null.
            val trace: String = Log.getStackTraceString(e)
            SLogUtils.e(trace)
            action.invoke(null)
        }
    }

    companion object {
        @Volatile
        private var instance: DownloadUtils? = null

        // The url is valid when an OkHttp request can be built from it
        fun isCanDown(downloadUrl: String?): Boolean {
            try {
                if (null == downloadUrl) {
                    return false
                }
                Request.Builder().url(downloadUrl).build()
                return true
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            return false
        }


        fun getInstance(): DownloadUtils {
            // This is double-checked locking. The volatile field lets readers skip the lock once
            // it is set, and the second null check inside the lock stops two threads from each
            // creating an instance.
            return instance ?: synchronized(this) {
                instance ?: DownloadUtils().also { instance = it }
            }
        }

    }


}
