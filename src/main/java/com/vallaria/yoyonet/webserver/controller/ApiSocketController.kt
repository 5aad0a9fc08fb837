/*
 * Handles a request to fetch study data. It reads learnFileUrl, fileMd5 and batchDeviceId from the
 * JSON body, downloads the zip, checks its MD5, unpacks it into the add directory and asks the net
 * callback to import it. Every failure along that chain, and the success case, is reported to the
 * cloud through notify with status 0 or 1. The HTTP reply only says whether the body could be
 * read; it does not reflect the outcome of the download.
 */
package com.vallaria.yoyonet.webserver.controller

import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ZipUtils
import com.yanzhenjie.andserver.http.HttpRequest
import com.yanzhenjie.andserver.http.HttpResponse
import com.yanzhenjie.andserver.util.DigestUtils
import com.vallaria.yoyobase.log.SLogUtils
import com.vallaria.yoyobase.log.logE
import com.vallaria.yoyobase.log.logI
import com.vallaria.yoyodata.constants.Constant
import com.vallaria.yoyodata.constants.ReplyCode
import com.vallaria.yoyonet.YoyoNetUtils
import com.vallaria.yoyonet.http.WebSocketService
import com.vallaria.yoyonet.utils.DownloadUtils
import com.vallaria.yoyonet.websocket.ResponseData

import java.io.File
import java.io.FileInputStream

import org.json.JSONObject

class ApiSocketController {



        fun asyncZipFileDownloadMap(
            httpRequest: HttpRequest,
            httpResponse: HttpResponse
        ):String{
            SLogUtils.i(httpResponse.status.toString())
            val json = httpRequest.body?.string()
            if (!json.isNullOrEmpty()) {
                val jsonObject = JSONObject(json)
                SLogUtils.i("asyncZipFileDownloadMap:" + json)
                // getString throws if a key is missing, so a body lacking any of the three fields
                // fails here before any download starts.
                val learnFileUrl = jsonObject.getString("learnFileUrl")
                val fileMd5=jsonObject.getString("fileMd5")
                val batchDeviceId=jsonObject.getString("batchDeviceId")
                DownloadUtils.getInstance().downloadZipFile(learnFileUrl) { file ->
                    if(file!=null){
                        val md5=FileInputStream(file).use { DigestUtils.md5DigestAsHex(it) }
                        // The comparison is exact string equality, so the expected hash must match
                        // the hex digest character for character.
                        if(md5==fileMd5){
                            // Clearing the directory first keeps files from an earlier archive
                            // from being imported together with this one.
                            FileUtils.deleteFilesInDir(Constant.pathSkuAdd)
                            val dirExists = FileUtils.createOrExistsDir(Constant.pathSkuAdd)
                            if(dirExists){
                                val status = ZipUtils.unzipFile(file, File(Constant.pathSkuAdd))
                                // unzipFile returns the extracted files, so an empty list counts
                                // as failure.
                                if(status.size>0){
                                   val reply= YoyoNetUtils.netCallback.addStudyData()
                                    if(reply.code== ReplyCode.Success){
                                        notify(batchDeviceId,1)
                                        SLogUtils.i("下载的文件解压成功")
                                    }else{
                                        notify(batchDeviceId,0)
                                        SLogUtils.e("下载的文件解压失败,status.code:"+reply.code)
                                    }
                                }else{
                                    notify(batchDeviceId,0)
                                    SLogUtils.e("下载的文件解压失败,zipStatus.size:"+status.size)
                                }
                            }else {
                                notify(batchDeviceId,0)
                                SLogUtils.e("下载的文件解压失败,file exit:"+dirExists)
                            }
                        }else{
                            notify(batchDeviceId,0)
                            SLogUtils.e("下载的文件解压失败,md5:"+md5+" fileMd5:"+fileMd5)
                        }
                    }else{
                        notify(batchDeviceId,0)
                        SLogUtils.e("下载的文件失败")
                    }

                }
                // This is reached once the download has been handed off, whatever it later
                // reports, so the 200 reply means the request was accepted.
                SLogUtils.e("下载的文件成功")
                val data=ResponseData(200,"下载成功")
                data.data=mapOf("result" to true)
                return GsonUtils.toJson(data)
            }
            SLogUtils.e("下载的文件解压失败,json:"+json)
            val data=ResponseData(-1,"下载失败")
            data.data=mapOf("result" to false)
            return  GsonUtils.toJson(data)
        }



        /**
         * Status 1 tells the cloud that the batch succeeded and 0 that it failed; both outcomes of
         * the report are only logged here.
         */
        private fun notify(batchDeviceId: String,status:Int){
            WebSocketService.newInstance().notifyCloudZipFile(batchDeviceId,status,{
                logI("云端数据回传成功")
            },{
                logE("云端数据回传失败："+it)
            })
        }
}
