package com.vallaria.yoyonet.webserver

import android.content.Context
import com.yanzhenjie.andserver.framework.config.Multipart
import com.yanzhenjie.andserver.framework.config.WebConfig
import java.io.File

/**
 * The local server's settings: multipart uploads are buffered in the app's cache folder.
 */
class AppConfig : WebConfig {
    override fun onConfig(context: Context, delegate: WebConfig.Delegate) {
        delegate.setMultipart(
            Multipart.newBuilder()
                .uploadTempDir(File(context.cacheDir, "_server_upload_cache_"))
                .build()
        )
    }
}
