package com.vallaria.yoyonet.webserver

import com.vallaria.yoyonet.ExampleCallback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class LocalServerTest {
    private lateinit var host: ExampleCallback
    private lateinit var server: ServerManager
    private val client = OkHttpClient()

    @Before
    fun start() {
        host = ExampleCallback.install()
        ServerManager.port = 18080
        server = ServerManager(RuntimeEnvironment.getApplication())
        server.startServer()
        waitForPort(ServerManager.port)
    }

    @After
    fun stop() = server.stopServer()

    private fun send(method: String, path: String, body: String?): JSONObject {
        val request = Request.Builder().url("http://127.0.0.1:${ServerManager.port}$path")
            .method(method, body?.toRequestBody("application/json".toMediaType())).build()
        return client.newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    @Test
    fun scaleDataReachesTheHostAndAnEmptyBodyFinishes() {
        assertEquals(200, send("POST", "/api/v3/plu/sync", """{"plu":[1,2]}""").getInt("code"))
        assertEquals("""{"plu":[1,2]}""", host.await("setScaleData"))
        assertEquals(204, send("POST", "/api/v3/plu/sync", "").getInt("code"))
        assertEquals(Unit, host.await("scaleFinish"))
    }

    companion object {
        fun waitForPort(port: Int) {
            repeat(200) {
                ShadowLooper.idleMainLooper()
                try {
                    Socket("127.0.0.1", port).close(); return
                } catch (e: Exception) {
                    Thread.sleep(25)
                }
            }
            error("port $port never opened")
        }
    }
}
