/*
 * Uploads local files to Qiniu cloud storage through one shared UploadManager. The private
 * constructor builds that manager once, with chunked upload for large files and a file-based
 * progress recorder. Each upload method checks that the manager and a token from Constant are
 * present and that the file exists. It then passes path, key and token to put and turns the result
 * into a callback code: 0 on success, -1 for a missing manager or token, -2 for a missing file,
 * otherwise the HTTP status. Progress record names come from cacheKey through a KeyGenerator, and
 * callers reach the single instance through the companion.
 */
package com.vallaria.yoyonet.qiniu

import com.blankj.utilcode.util.FileUtils
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.KeyGenerator
import com.qiniu.android.storage.Recorder
import com.qiniu.android.storage.UploadManager
import com.qiniu.android.storage.UploadOptions
import com.qiniu.android.storage.persistent.FileRecorder
import com.qiniu.android.utils.UrlSafeBase64
import com.vallaria.yoyobase.log.SLogUtils
import com.vallaria.yoyobase.utils.EncryptionUtils
import com.vallaria.yoyodata.constants.Constant
import com.vallaria.yoyonet.YoyoNetUtils
import com.vallaria.yoyonet.utils.empty
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.IOException
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

/**
 * 文件(图片)上传七牛云
 */
class QiNiuManager {

    /**
     * Assigned once in the constructor, yet every upload method still checks it for null before
     * using it.
     */
    private val uploadManager: UploadManager?

    private constructor() {
        // Empty if external storage is unavailable. This path is used only if creating the temp
        // file below fails.
        var dirPath = YoyoNetUtils.getContext().getExternalFilesDir("upload")?.path ?: String.empty()
        // Stays null if the temp file cannot be created, so the configuration is then built with
        // no progress recorder.
        var recorder: Recorder? = null
        try {
            // The temp file only serves to find the system temp directory; its parent folder
            // replaces dirPath and holds the recorder files.
            val tempFile = File.createTempFile("qiniu_cache", ".tmp")
            SLogUtils.i("qinniu 断点续传 cache dir ${tempFile.absolutePath}")
            dirPath = tempFile.parent ?: ""
            recorder = FileRecorder(dirPath)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The lambda captures dirPath as a var, so each call sees the value last assigned above,
        // not the external storage path.
        val keyGen = KeyGenerator { key, file ->
            cacheKey(
                dirPath,
                key,
                file
            )
        }
        // With 512 KiB chunks and a 1 MiB threshold, a 3 MiB file is over the threshold and goes
        // up as six chunks.
        val config = Configuration.Builder()
            .chunkSize(512 * 1024) // 分片上传时，每片的大小
            .putThreshhold(1024 * 1024) // 启用分片上传阀值
            .connectTimeout(10) // 连接超时，单位秒
            .useHttps(true) // 是否使用https上传域名
            .responseTimeout(60)  // 服务器响应超时，单位秒
            .recorder(recorder) // 记录上传进度，形参为 进度记录文件的文件夹
            .recorder(recorder, keyGen) // keyGen 生成进度文件文件名的协议
            .build() //重用uploadManager。一般地，只需要创建一个uploadManager对象
        uploadManager = UploadManager(config)
    }

    /**
     * Uploads under key fileName with the raw Constant.configToken; fileName and md5 are passed
     * back to the callback unchanged, with fileName in the fileUrl slot.
     */
    fun uploadFile(
        path: String,
        fileName: String?,
        md5: String?,
        callback: ((code: Int, msg: String?, fileUrl: String?, md5: String?) -> Unit)?
    ) {
        // The token check comes before the file check, so an empty token gives -1 even when the
        // file is missing.
        if (uploadManager == null || Constant.configToken.isEmpty()) {
            callback?.invoke(-1, "参数异常", fileName, md5)
            return
        }
        val uploadToken = Constant.configToken
        SLogUtils.i("文件路径 === $path")
        if (!File(path).exists()) {
            callback?.invoke(-2, "图片文件不存在", fileName, md5)
            return
        }
        uploadManager?.put(
            path,
            fileName,
            uploadToken,
            { key, info, response ->
                SLogUtils.i(" ---> $key response ---> ${response?.toString() ?: String.empty()} statusCode ---> ${info?.toString() ?: String.empty()}")
                if (info.isOK) {
                    SLogUtils.i("img上传成功")
                }
                // On failure the message joins the response and info text with " ||| ", using
                // placeholder text for whichever is null.
                callback?.invoke(
                    if (info.isOK) 0 else info.statusCode,
                    if (info.isOK) "上传成功" else "${response?.toString() ?: "参数错误1  "}  |||  ${info?.toString() ?: "参数错误2  "}",
                    fileName,
                    md5
                )
            },
            UploadOptions(
                null,
                null,
                false,
                { key, percent: Double ->
                },
                null
            )
        )
    }

    /**
     * Gets its token by passing Constant.confIcon through EncryptionUtils.getDecode; the emptiness
     * check is on the value before decoding.
     */
    fun uploadFile(
        path: String,
        fileName: String?,
        callback: ((code: Int, msg: String?, fileUrl: String?) -> Unit)?
    ) {
        if (uploadManager == null || Constant.confIcon.isEmpty()) {
            callback?.invoke(-1, "参数异常", fileName)
            return
        }
        val uploadToken = EncryptionUtils.getDecode(Constant.confIcon)
        SLogUtils.i("文件路径 === $path")
        if (!File(path).exists()) {
            callback?.invoke(-2, "图片文件不存在", fileName)
            return
        }
        uploadManager?.put(
            path,
            fileName,
            uploadToken,
            { key, info, response ->
                SLogUtils.i("---> $key response ---> ${response?.toString() ?: ""} statusCode ---> ${info?.toString() ?: ""}")
                if (info.isOK) {
                    SLogUtils.i("文件上传成功")
                }
                callback?.invoke(
                    if (info.isOK) 0 else info.statusCode,
                    if (info.isOK) "上传成功" else "${response?.toString() ?: "参数错误1  "}  |||  ${info?.toString() ?: "参数错误2  "}",
                    fileName
                )
            },
            UploadOptions(
                null,
                null,
                false,
                { key, percent: Double ->
                },
                null
            )
        )
    }

    /**
     * Uses FileUtils.isFile, so a directory at path also gives -2; the callback receives the
     * server JSON response, or null on an early failure.
     */
    fun uploadZipFile(
        path: String,
        fileName: String?,
        callback: ((code: Int, msg: String?, response: JSONObject?) -> Unit)?
    ) {
        if (uploadManager == null || Constant.configToken.isEmpty()) {
            callback?.invoke(-1, "参数异常", null)
            return
        }
        val uploadToken = Constant.configToken
        SLogUtils.i("文件路径 === $path")
        if (!FileUtils.isFile(path)) {
            callback?.invoke(-2, "文件不存在", null)
            return
        }
        uploadManager?.put(
            path,
            fileName,
            uploadToken,
            { key, info, response ->
                SLogUtils.i(" ---> $key response ---> ${response?.toString() ?: ""} statusCode ---> ${info?.toString() ?: ""}")
                if (info.isOK) {
                    SLogUtils.i("文件上传成功")
                }
                callback?.invoke(
                    if (info.isOK) 0 else info.statusCode,
                    if (info.isOK) "上传成功" else "${response?.toString() ?: "参数错误1  "}  |||  ${info?.toString() ?: "参数错误2  "}",
                    response
                )
            },
            UploadOptions(
                null,
                null,
                false,
                { key, percent: Double ->
                },
                null
            )
        )
    }

    /**
     * Calendar months start at 0, hence the +1; March 5 gives "0305".
     */
    private fun getDayInfo(): String {
        val calendar = Calendar.getInstance()
        return String.format(
            Locale.getDefault(),
            "%02d%02d",
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH)
        )
    }

    /**
     * Builds the record name as key, then "_._", then the absolute path reversed; key "a" with
     * /x/y.zip gives "a_._piz.y/x/".
     */
    private fun cacheKey(dirPath: String, key: String, file: File): String {
        val path = key + "_._" + StringBuffer(file.absolutePath).reverse()
        SLogUtils.i("qinniu cache keyGen $path")
        val recordFile =
            File(dirPath, UrlSafeBase64.encodeToString(path))
        try {
            val buffer = BufferedReader(FileReader(recordFile))
            var tempString: String?
            var line = 1
            //一次读入一行，直到读入null为文件结束
            try {
                tempString = buffer.readLine()
                while (null != tempString) {
                    SLogUtils.i("qinniu line $line: $tempString")
                    tempString = buffer.readLine()
                    line++
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    buffer.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        // The returned string does not depend on whether the record file could be read.
        return path
    }

    /**
     * The holder object is initialized on first access, so the constructor runs only when instance
     * is first read.
     */
    private object QiNiuManagerHolder {
        var instance = QiNiuManager()
    }

    companion object {
        @JvmStatic
        val instance: QiNiuManager
            get() = QiNiuManagerHolder.instance
    }
}
