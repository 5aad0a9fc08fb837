package com.vallaria.yoyonet

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.blankj.utilcode.util.Utils
import com.vallaria.yoyodata.bean.response.Reply
import com.vallaria.yoyodata.constants.Constant
import com.vallaria.yoyodata.constants.ReplyCode
import com.vallaria.yoyodata.sp.SharedRecordUtil
import com.vallaria.yoyonet.utils.NetUtils
import com.vallaria.yoyonet.webserver.ServerManager
import com.vallaria.yoyonet.websocket.JWebSocketManager
import com.vallaria.yoyonet.websocket.WxApiHttpService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.LinkedBlockingQueue

/**
 * The host app's NetCallback: each callback prints what it received (and queues it for tests);
 * the values it returns are its fields, which start from system properties.
 */
class ExampleCallback : NetCallback {
    val events = LinkedBlockingQueue<Pair<String, Any?>>()
    var device = prop("deviceId", "device-0001")
    var serial = prop("serialId", "serial-0001")
    var vendorKey = prop("vendorKey", "vendor-0001")
    var code = prop("scaleCode", "scale-0001")
    var snMap: Map<String, Any> = emptyMap()
    var network = true
    var studyReply = ReplyCode.Success

    private fun record(name: String, value: Any?) {
        println("NetCallback.$name: $value")
        events.offer(name to value)
    }

    /** The next callback of that name within the seconds given, or null. */
    fun await(name: String, seconds: Int = 10): Any? {
        var found: Pair<String, Any?>? = null
        idleUntil(seconds) { generateSequence { events.poll() }.firstOrNull { it.first == name }.also { found = it } != null }
        return found?.let { it.second ?: Unit }
    }

    override fun getDeviceId() = device
    override fun getSerialId() = serial
    override fun getNativeVersion() = prop("nativeVersion", "1.0.0")
    override fun getMapRuleVersion() = prop("mapRuleVersion", "1")
    override fun getScaleKey() = vendorKey
    override fun getScaleCode() = code
    override fun getSerialIdToMd5() = NetUtils.toMD5(serial)
    override fun getSystem() = prop("system", "android")
    override fun getSnPath(url: String) = File(url).takeIf { it.isFile }?.readText()?.trim().orEmpty()
    override fun scaleFinish() = record("scaleFinish", null)
    override fun deleteScaleData(id: String) = record("deleteScaleData", id)
    override fun setScaleData(json: String) = record("setScaleData", json)
    override fun addStudyData(): Reply<*> = Reply<Any>(studyReply).also { record("addStudyData", it.code) }
    override fun getSnMapFile() = snMap
    override fun hasNetworkAccess() = network
    override fun isDebug() = false

    companion object {
        fun prop(name: String, default: String): String = System.getProperty("example.$name", default)

        /** Hands the module its Context and callback, as the host app does at start. */
        fun install(): ExampleCallback {
            val callback = ExampleCallback()
            Utils.init(RuntimeEnvironment.getApplication())
            YoyoNetUtils.context = RuntimeEnvironment.getApplication()
            YoyoNetUtils.netCallback = callback
            return callback
        }

        /** Writes the records the host keeps after activation. */
        fun writeRecords(vararg values: Pair<String, String>) {
            val prefs = YoyoNetUtils.context.getSharedPreferences(SharedRecordUtil.NAME, Context.MODE_PRIVATE)
            prefs.edit().apply { values.forEach { putString(it.first, it.second) } }.commit()
        }
    }
}

/**
 * The example host: starts the local server and the cloud websocket as an app would, then keeps
 * the main looper running for example.seconds. Run by the README's command, not by `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ExampleHost {
    @Test
    fun run() {
        ExampleCallback.install()
        ServerManager.port = ExampleCallback.prop("port", ServerManager.port.toString()).toInt()
        WxApiHttpService.getInstance().baseUrl = "http://127.0.0.1:${ServerManager.port}/"
        ExampleCallback.writeRecords(
            "aiKey" to ExampleCallback.prop("aiKey", ""),
            "ws_url" to ExampleCallback.prop("wsUrl", ""),
            "machineCode" to ExampleCallback.prop("machineCode", "")
        )
        val server = ServerManager(YoyoNetUtils.context)
        server.startServer()
        println("Example: local server on port ${ServerManager.port}; map file ${Constant.getPathSkuMap()}, learned data ${Constant.pathSkuAdd}")
        JWebSocketManager.createClient()
        val end = System.currentTimeMillis() + ExampleCallback.prop("seconds", "300").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        server.stopServer()
    }
}
