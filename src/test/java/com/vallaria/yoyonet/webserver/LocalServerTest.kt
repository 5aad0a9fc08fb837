/*
 * Robolectric tests that start ServerManager on port 18080 and call its HTTP endpoints with a real
 * OkHttp client. They check what reaches the host through the ExampleCallback installed in start,
 * and what TestCloud records. RxJava's computation scheduler is swapped for a TestScheduler, so
 * the server's countdowns advance only through clock.advanceTimeBy. The learned-data tests serve a
 * zip through TestCloud and push its URL and md5. They then check the unzipped files, the host's
 * addStudyData call and the status of the report sent back to the cloud.
 */
package com.vallaria.yoyonet.webserver

import com.vallaria.yoyodata.constants.Constant
import com.vallaria.yoyonet.ExampleCallback
import com.vallaria.yoyonet.TestCloud
import com.vallaria.yoyonet.idleUntil
import com.yanzhenjie.andserver.util.DigestUtils
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.Socket
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class LocalServerTest {
    private lateinit var host: ExampleCallback
    private lateinit var server: ServerManager
    private val client = OkHttpClient()
    private val clock = TestScheduler()

    @Before
    fun start() {
        // Set before the server starts, so timers created on the computation scheduler from then
        // on run on the test clock. stop resets it so other tests get the real scheduler.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        host = ExampleCallback.install()
        // The port is shared companion state and must be set before the server is built.
        ServerManager.port = 18080
        server = ServerManager(RuntimeEnvironment.getApplication())
        server.startServer()
        waitForPort(ServerManager.port)
    }

    @After
    fun stop() {
        server.stopServer()
        RxJavaPlugins.reset()
    }

    /**
     * A null body is passed only for GET, since OkHttp refuses a POST without a body. An empty
     * POST is sent as "", a zero-length JSON body.
     */
    private fun call(method: String, path: String, body: String?) =
        client.newCall(
            Request.Builder().url("http://127.0.0.1:${ServerManager.port}$path")
                .method(method, body?.toRequestBody("application/json".toMediaType())).build()
        ).execute()

    private fun send(method: String, path: String, body: String?) =
        call(method, path, body).use { JSONObject(it.body!!.string()) }

    private fun finishes() = host.events.count { it.first == "scaleFinish" }

    @Test
    fun scaleDataReachesTheHostAndAnEmptyBodyFinishes() {
        assertEquals(200, send("POST", "/api/v3/plu/sync", """{"plu":[1,2]}""").getInt("code"))
        assertEquals("""{"plu":[1,2]}""", host.await("setScaleData"))
        assertEquals(204, send("POST", "/api/v3/plu/sync", "").getInt("code"))
        assertEquals(Unit, host.await("scaleFinish"))
    }

    /**
     * Timeline: data at 0 s, new data at 9 s, and still no finish at 18 s, although the first
     * countdown would have ended at 10 s. Then one finish at 19 s, ten seconds after the last
     * data, and 30 more seconds add none.
     */
    @Test
    fun newDataRestartsTheCountdownWhichFinishesOnce() {
        send("POST", "/api/v3/plu/sync", """{"plu":[1]}""")
        clock.advanceTimeBy(9, TimeUnit.SECONDS)
        send("POST", "/api/v3/plu/sync", """{"plu":[2]}""")
        clock.advanceTimeBy(9, TimeUnit.SECONDS)
        assertEquals(0, finishes())
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        assertEquals(1, finishes())
        clock.advanceTimeBy(30, TimeUnit.SECONDS)
        assertEquals(1, finishes())
    }

    @Test
    fun deleteHandsTheBodyToTheHost() {
        assertEquals(200, send("DELETE", "/api/v3/plu", """{"id":"7"}""").getInt("code"))
        assertEquals("""{"id":"7"}""", host.await("deleteScaleData"))
    }

    @Test
    fun mainScaleMapIsServed() {
        // The bytes vary along the file, so a truncated or shifted copy fails the comparison.
        val bytes = ByteArray(3000) { (it % 251).toByte() }
        File(Constant.getPathSkuMap()).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        assertArrayEquals(bytes, call("GET", "/api/shop/asyncMainScaleMap", null).use { it.body!!.bytes() })
    }

    private val zip = learnedZip()

    private fun push(md5: String): JSONObject {
        // A fresh key per push keeps earlier served zips out of the way. Clearing the record
        // before the push leaves only this push's report to find.
        val url = TestCloud.serve("learn/${System.nanoTime()}.zip", zip)
        TestCloud.standIn.recorded.clear()
        return send("POST", "/api/push/notify/SDK", """{"learnFileUrl":"$url","fileMd5":"$md5","batchDeviceId":"1234567"}""")
    }

    @Test
    fun learnedZipIsUnzippedAddedAndReported() {
        val answer = push(md5(zip))
        assertEquals("""{"code":200,"msg":"下载成功","data":{"result":true}}""", answer.toString())
        assertEquals(200, host.await("addStudyData"))
        val report = TestCloud.recorded("/api/v2/shop/learn/file/report")!!.asJsonObject
        assertEquals(1, report["status"].asInt)
        // toString of a Gson string would keep its quotes, so this requires the report to carry
        // the id as a JSON number, although the push sent a string.
        assertEquals("1234567", report["batchDeviceId"].toString())
        assertEquals(setOf("sku_1.json", "sku_2.json"), File(Constant.pathSkuAdd).list()!!.toSet())
    }

    @Test
    fun md5MismatchOrFailedDownloadReportsZeroAndLeavesTheLearnedDataAlone() {
        val kept = File(Constant.pathSkuAdd, "kept.json").apply { parentFile!!.mkdirs(); writeText("{}") }
        // First a well-formed md5 that doesn't match the zip, then a URL with nothing behind it.
        // Both must report status 0 and leave the existing learned files and the host untouched.
        push("0123456789abcdef0123456789abcdef")
        assertEquals(0, TestCloud.recorded("/api/v2/shop/learn/file/report")!!.asJsonObject["status"].asInt)
        send("POST", "/api/push/notify/SDK", """{"learnFileUrl":"http://static.cdn.example/learn/missing.zip","fileMd5":"x","batchDeviceId":"9"}""")
        assertEquals(0, TestCloud.recorded("/api/v2/shop/learn/file/report")!!.asJsonObject["status"].asInt)
        assertTrue(kept.exists())
        assertNull(host.events.firstOrNull { it.first == "addStudyData" })
    }

    @Test
    fun hostRefusingTheDataReportsZero() {
        host.studyReply = 500
        push(md5(zip))
        assertEquals(500, host.await("addStudyData"))
        assertEquals(0, TestCloud.recorded("/api/v2/shop/learn/file/report")!!.asJsonObject["status"].asInt)
    }

    @Test
    fun pushWithoutBodyFails() {
        assertEquals("""{"code":-1,"msg":"下载失败","data":{"result":false}}""", send("POST", "/api/push/notify/SDK", "").toString())
    }

    companion object {
        /** A learned-data zip of two entries. */
        fun learnedZip(): ByteArray = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                for (name in listOf("sku_1.json", "sku_2.json")) {
                    zip.putNextEntry(ZipEntry(name))
                    zip.write("{\"name\":\"$name\",\"features\":[${(1..40).joinToString()}]}".toByteArray())
                }
            }
        }.toByteArray()

        fun md5(bytes: ByteArray): String = DigestUtils.md5DigestAsHex(bytes)

        /** The server starts on its own thread and tells the main looper. */
        fun waitForPort(port: Int) =
            check(idleUntil(5) { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }) { "port $port never opened" }
    }
}
