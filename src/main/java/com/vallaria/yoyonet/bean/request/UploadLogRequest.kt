package com.vallaria.yoyonet.bean.request

/**
 * A device log sent to /api/v2/device/log.
 */
class UploadLogRequest(
    var deviceSn: String? = null,
    var logContent: String? = null,
)
