/*
 * Robolectric tests of JWebSocketManager against TestCloud's websocket. The records aiKey and
 * ws_url are written through ExampleCallback, createClient connects, and the cloud's connects and
 * deviceMessages queues show what the device did. Keep-alive and reconnect timers run on a
 * TestScheduler, so only clock.advanceTimeBy moves them, while real sleeps and queue timeouts
 * cover the socket I/O. A ServerManager on port 18081, with WxApiHttpService pointed at it,
 * answers the commands the cloud forwards over the socket.
 */
package com.vallaria.yoyonet.websocket

import com.google.gson.JsonObject
import com.vallaria.yoyonet.ExampleCallback
import com.vallaria.yoyonet.TestCloud
import com.vallaria.yoyonet.webserver.LocalServerTest
import com.vallaria.yoyonet.webserver.ServerManager
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class CloudSocketTest {
    private val clock = TestScheduler()
    private val cloud = TestCloud.standIn
    private val wsUrl = "ws://127.0.0.1:${TestCloud.WS_PORT}/"
    private lateinit var host: ExampleCallback
    private lateinit var server: ServerManager

    @Before
    fun start() {
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        host = ExampleCallback.install()
        ServerManager.port = 18081
        server = ServerManager(RuntimeEnvironment.getApplication()).apply { startServer() }
        LocalServerTest.waitForPort(ServerManager.port)
        WxApiHttpService.getInstance().baseUrl = "http://127.0.0.1:${ServerManager.port}/"
        // The cloud object is shared across tests, so its queues are emptied to keep an earlier
        // test's connect or message from satisfying a poll.
        cloud.connects.clear()
        cloud.deviceMessages.clear()
    }

    @After
    fun stop() {
        ExampleCallback.writeRecords("ws_url" to "")
        cloud.disconnect()
        Thread.sleep(1000)
        server.stopServer()
        RxJavaPlugins.reset()
    }

    private fun connect(aiKey: String = TestCloud.AI_KEY, url: String = wsUrl): String? {
        ExampleCallback.writeRecords("aiKey" to aiKey, "ws_url" to url)
        JWebSocketManager.createClient()
        // Returns null when no connect arrives within 5 seconds. The 700 ms pause runs either way
        // before the test goes on.
        return cloud.connects.poll(5, TimeUnit.SECONDS).also { Thread.sleep(700) }
    }

    private fun nextMessage(seconds: Long = 10): JsonObject? = cloud.deviceMessages.poll(seconds, TimeUnit.SECONDS)

    @Test
    fun signedConnectSendsKeepAliveEvery20Seconds() {
        // The sn on the connect is serialIdToMd5. A second createClient must not open another
        // connection within 500 ms.
        assertEquals("accepted ${host.serialIdToMd5}", connect())
        JWebSocketManager.createClient()
        assertNull(cloud.connects.poll(500, TimeUnit.MILLISECONDS))
        // Keep-alive timing: no message after 19 s of clock, message type 1001 at 20 s.
        clock.advanceTimeBy(19, TimeUnit.SECONDS)
        assertNull(nextMessage(1))
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        assertEquals("1001", nextMessage()!!["msgType"].asString)
    }

    @Test
    fun refusedSignIsNotRetriedButALaterCallMayConnect() {
        assertEquals("refused ${host.serialIdToMd5}", connect(aiKey = "wrong-key"))
        // A refused sign gets no retry in 60 s of clock, yet an explicit connect afterwards
        // succeeds.
        clock.advanceTimeBy(60, TimeUnit.SECONDS)
        assertNull(cloud.connects.poll(1, TimeUnit.SECONDS))
        assertEquals("accepted ${host.serialIdToMd5}", connect())
    }

    @Test
    fun noConnectWithoutRecordsUntilTheyAreThere() {
        assertNull(connect(aiKey = ""))
        assertEquals("accepted ${host.serialIdToMd5}", connect())
    }

    @Test
    fun failureOrANormalCloseReconnectsAfter20Seconds() {
        // Port 1 fails to connect. The address is corrected in the records afterwards, and the
        // reconnect at 20 s must read the new one.
        assertNull(connect(url = "ws://127.0.0.1:1/"))
        ExampleCallback.writeRecords("ws_url" to wsUrl)
        clock.advanceTimeBy(19, TimeUnit.SECONDS)
        assertNull(cloud.connects.poll(1, TimeUnit.SECONDS))
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        assertEquals("accepted ${host.serialIdToMd5}", cloud.connects.poll(5, TimeUnit.SECONDS))
        Thread.sleep(700)
        // A normal close (code 1000) must also lead to a reconnect after another 20 s of clock.
        cloud.closeDevices()
        Thread.sleep(700)
        clock.advanceTimeBy(20, TimeUnit.SECONDS)
        assertEquals("accepted ${host.serialIdToMd5}", cloud.connects.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun pushCommandIsForwardedToTheLocalServerAndAnswered() {
        connect()
        val zip = LocalServerTest.learnedZip()
        val url = TestCloud.serve("learn/socket.zip", zip)
        val body = """{"learnFileUrl":"$url","fileMd5":"${LocalServerTest.md5(zip)}","batchDeviceId":"42"}"""
        cloud.sendToDevices("""{"uid":"u-1","msgType":"2000","data":{"uri":"/push/notify/SDK","method":"POST","body":{"data":$body}}}""")
        val reply = nextMessage()!!
        // The reply echoes the uid, and its type is the command's minus 1000: 2000 gives 1000, as
        // 2004 gives 1004 below.
        assertEquals("u-1" to "1000", reply["uid"].asString to reply["msgType"].asString)
        assertEquals("""{"code":200,"msg":"下载成功","data":{"result":true}}""", reply["data"].asJsonObject["body"].toString())
        assertEquals(1, TestCloud.recorded("/api/v2/shop/learn/file/report")!!.asJsonObject["status"].asInt)
    }

    @Test
    fun unknownUriIsAnsweredWith404AndAnAnswerWithoutDataWith200() {
        connect()
        cloud.sendToDevices("""{"uid":"u-2","msgType":"2004","data":{"uri":"/unknown","method":"GET"}}""")
        val reply = nextMessage()!!
        assertEquals("u-2" to "1004", reply["uid"].asString to reply["msgType"].asString)
        assertEquals(404, reply["data"].asJsonObject["body"].asJsonObject["code"].asInt)
        val local = MockWebServer().apply { enqueue(MockResponse().setBody("""{"code":200,"msg":"ok"}""")); start() }
        WxApiHttpService.getInstance().baseUrl = local.url("/").toString()
        cloud.sendToDevices("""{"uid":"u-3","msgType":"2000","data":{"uri":"/push/notify/SDK","method":"POST","body":{"data":{}}}}""")
        // The local reply has no data field, and the forwarded body is expected to carry
        // "data":null added to it.
        assertEquals("""{"code":200,"msg":"ok","data":null}""", nextMessage()!!["data"].asJsonObject["body"].toString())
        local.shutdown()
    }
}
