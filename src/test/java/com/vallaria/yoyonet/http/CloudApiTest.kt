/*
 * Tests the SDK's HTTP layer against the test cloud, which answers the API host. It covers the
 * websocket service's map, upload and notify calls and the redirect that turns HTTP 400 into
 * HttpStatusException. It also covers typed calls through networkBoundResource into the observers,
 * failures without network or with a result that is no response, fixed and common headers, and the
 * auto-IP host rewrite. RecordingUi logs, in order, what the observers tell a screen, so whole
 * sequences are compared.
 */
package com.vallaria.yoyonet.http

import android.arch.lifecycle.MutableLiveData
import android.content.Context
import android.net.ConnectivityManager
import com.vallaria.yoyodata.utils.ScBaseConfig
import com.vallaria.yoyonet.ExampleCallback
import com.vallaria.yoyonet.TestCloud
import com.vallaria.yoyonet.YoyoNetUtils
import com.vallaria.yoyonet.bean.dto.VersionDto
import com.vallaria.yoyonet.bean.request.DeviceInfoRequest
import com.vallaria.yoyonet.bean.request.SkuInfoRequest
import com.vallaria.yoyonet.config.HttpStatusException
import com.vallaria.yoyonet.http.base.BaseHttpRepository
import com.vallaria.yoyonet.http.base.DataObserver
import com.vallaria.yoyonet.http.base.UIAccessStateEvent
import com.vallaria.yoyonet.http.client.YoyoSdkHttpClient
import com.vallaria.yoyonet.http.config.YoyoSdkHttpHeaderConfig
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import com.vallaria.yoyonet.utils.toRequestBody
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody as bodyOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** What the observers tell the host's screen, in order. */
class RecordingUi : UIAccessStateEvent {
    /**
     * Each call is appended as a short tag, with the message for toasts, so a test compares the
     * whole sequence at once.
     */
    val calls = mutableListOf<String>()
    override fun showLoading(msg: String) { calls += "showLoading" }
    override fun dismissLoading() { calls += "dismissLoading" }
    override fun showToast(msg: String) { calls += "toast $msg" }
    override fun onRequestPermissionDenied(deniedPermissions: List<String>) {}
    override fun onResultSuccess() { calls += "onResultSuccess" }
    override fun onResultFailure(exception: Throwable?) { calls += "onResultFailure" }
    override fun unhandledFeatureFailure(code: Int, msg: String) {}
}

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class CloudApiTest {
    private lateinit var host: ExampleCallback
    /**
     * Reading the shared test cloud starts it before any request.
     */
    private val cloud = TestCloud.standIn
    private val api by lazy { YoyoSdkHttpClient("https://api.service.example/").createService(YoyoSdkApiService::class.java) }
    /**
     * An empty subclass gives the tests BaseHttpRepository's networkBoundResource unchanged.
     */
    private val repository = object : BaseHttpRepository() {}

    @Before
    fun setUp() {
        host = ExampleCallback.install()
        cloud.recorded.clear()
    }

    /**
     * Collects the whole flow while blocking, so the list holds every emission in order, Completed
     * included.
     */
    private fun <T> results(flow: Flow<HttpResult<T>>) = runBlocking { flow.toList() }

    /** Runs the flow into LiveData observed by the observer, as a host's screen does. */
    private fun <T> observe(flow: Flow<HttpResult<T>>, observer: android.arch.lifecycle.Observer<HttpResult<T>>) {
        val live = MutableLiveData<HttpResult<T>>()
        // observeForever needs no lifecycle owner, and setting value on the test thread delivers
        // each emission before collect moves on.
        live.observeForever(observer)
        runBlocking { flow.collect { live.value = it } }
    }

    private fun <T> observeWithDataObserver(flow: Flow<HttpResult<T>>, ui: RecordingUi) {
        val live = MutableLiveData<HttpResult<T>>()
        // Unlike YoyoSdkHttpDataObserver, this observer's expected sequences below begin with
        // showLoading.
        live.observeForever(DataObserver(ui, { ui.calls += "onSuccess $it" }, { ui.calls += "onFailure ${it.message}" }, true, true))
        runBlocking { flow.collect { live.value = it } }
    }

    @Test
    fun mapFileUploadAndErrorsThroughWebSocketService() {
        // The test cloud serves a vendor's map from map/<vendorKey>/ on the static host, so the
        // expected URL ends in that folder and file name.
        File(TestCloud.files, "map/${host.vendorKey}").mkdirs()
        File(TestCloud.files, "map/${host.vendorKey}/vendor.map").writeText("map")
        val answers = LinkedBlockingQueue<String>()
        val service = WebSocketService.newInstance()
        service.downloadMapFile(host.vendorKey, { answers += "ok ${it.map_file_url}" }, { answers += "error $it" })
        assertEquals("ok http://static.cdn.example/map/${host.vendorKey}/vendor.map", answers.poll(10, TimeUnit.SECONDS))
        service.downloadMapFile("unknown", { answers += "ok" }, { answers += "error $it" })
        assertEquals("error no map file for vendor 'unknown'", answers.poll(10, TimeUnit.SECONDS))
        // Without a context, the map lookup fails with the service's fixed message and the upload
        // fails too. Restoring the application lets the same upload go through.
        YoyoNetUtils.context = null
        service.downloadMapFile(host.vendorKey, { answers += "ok" }, { answers += "error $it" })
        assertEquals("error 七牛云查询文件信息失败", answers.poll(10, TimeUnit.SECONDS))
        service.uploadZipFile("learn/a.zip", "abc", 12, { answers += "uploaded" }, { answers += "upload failed" })
        assertEquals("upload failed", answers.poll(10, TimeUnit.SECONDS))
        YoyoNetUtils.context = RuntimeEnvironment.getApplication()
        service.uploadZipFile("learn/a.zip", "abc", 12, { answers += "uploaded" }, { answers += "error $it" })
        assertEquals("uploaded", answers.poll(10, TimeUnit.SECONDS))
        val body = TestCloud.recorded("/api/v2/shop/learn/file/upload")!!.asJsonObject
        assertEquals(host.serialIdToMd5 to "learn/a.zip", body["deviceSn"].asString to body["learnFileKey"].asString)
        // uploadAt is the client's current time in milliseconds, so it must lie within a minute
        // before the check.
        assertTrue(System.currentTimeMillis() - body["uploadAt"].asLong in 0..60_000)
        service.notifyCloudZipFile("42", 1, { answers += "reported" }, { answers += "error $it" })
        assertEquals("reported", answers.poll(10, TimeUnit.SECONDS))
        service.notifyCloudZipFile("batch-x", 1, { answers += "reported" }, { answers += "error $it" })
        // A batch id that is not a number fails while being parsed as one, and the error passed on
        // is that parse error's message.
        assertEquals("error For input string: \"batch-x\"", answers.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun httpClientRedirectTurnsHttp400IntoHttpStatusException() {
        // The request names an unresolvable host, so it only reaches the test cloud if the client
        // redirects it to the configured url. There, the non-JSON body earns HTTP 400, which
        // surfaces as HttpStatusException with the status and the response body as its message.
        HttpClient.instance.url = "https://api.service.example/"
        val client = HttpClient.instance.initBuilderClient(null, true)
        val request = Request.Builder().url("http://redirected.invalid/api/v2/sku/skusave")
            .post("not json".bodyOf("application/json".toMediaType())).build()
        val error = runCatching { client.newCall(request).execute() }.exceptionOrNull()
        assertTrue(error is HttpStatusException)
        assertEquals(400 to """{"code":400,"msg":"the body is no JSON"}""", (error as HttpStatusException).status to error.message)
    }

    @Test
    fun typedApiCallsReachTheObservers() {
        // The test cloud answers the versions call with this file's JSON list.
        File(TestCloud.files, "versions.json").writeText("""[{"version_code":"3503","app_type":1}]""")
        var versions: List<VersionDto>? = null
        // The mapper unwraps the typed body, so Success carries the list itself.
        observe(repository.networkBoundResource({ api.getLastVersions() }, mapper = { it!!.httpBody!! }),
            YoyoSdkHttpDataObserver(null, { versions = it }))
        assertEquals("3503", versions!!.single().version_code)

        val ui = RecordingUi()
        observeWithDataObserver(repository.networkBoundResource({ api.getCloudQiNiuConfigV2() }, mapper = { it!!.httpBody!!.uploadDomain }), ui)
        assertEquals(listOf("showLoading", "onSuccess http://static.cdn.example/", "onResultSuccess", "dismissLoading"), ui.calls)

        val sku = results(repository.networkBoundResource({ api.uploadTransSkuData(SkuInfoRequest("sn-1", listOf("apple"))) }, mapper = { it!!.code }))
        // The repository flow wraps the mapped result, here reply code 200, between Loading and
        // Completed.
        assertEquals(listOf(HttpResult.Loading, HttpResult.Success(200), HttpResult.Completed), sku)
        // The recorded body is the JSON form of SkuInfoRequest, with field names as declared.
        assertEquals("""{"deviceSn":"sn-1","skuList":["apple"]}""", TestCloud.recorded("/api/v2/sku/skusave").toString())

        val refused = RecordingUi()
        observeWithDataObserver(repository.networkBoundResource({ api.createActive(DeviceInfoRequest().toString().toRequestBody()) }, mapper = { it }), refused)
        val msg = "the stand-in grants no activation"
        // A refused activation toasts the server's message, reports failure and dismisses loading.
        // Then the failure callback runs and loading is dismissed a second time.
        assertEquals(listOf("showLoading", "toast $msg", "onResultFailure", "dismissLoading", "onFailure $msg", "dismissLoading"), refused.calls)
    }

    @Test
    fun repositoryFailsWithoutNetworkAndOnResultsThatAreNoResponse() {
        // A call that returns something other than a response fails with HttpBodyParseException as
        // the second emission, and the flow still completes.
        val wrongType = results(repository.networkBoundResource({ "text" }, mapper = { it }))
        assertTrue((wrongType[1] as HttpResult.Failure).throwable is HttpBodyParseException)
        assertEquals(HttpResult.Completed, wrongType.last())
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the repository yields three emissions with a
        // NetworkConnectException failure in the middle.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val offline = results(repository.networkBoundResource({ api.getLastVersions() }, mapper = { it }))
        assertEquals(3, offline.size)
        assertTrue((offline[1] as HttpResult.Failure).throwable is NetworkConnectException)
    }

    @Test
    fun baseHttpClientAsksTheHostForNetworkAndHasNoLoading() {
        // This client's flow emits no Loading: a success gives two emissions, and so does the
        // offline failure below.
        val client = WebSocketService.newInstance()
        assertEquals(listOf(HttpResult.Success(200), HttpResult.Completed),
            results(client.networkBoundResource({ api.getCloudQiNiuConfig() }, mapper = { it!!.code })))
        // Only the callback's flag changes, so the NetworkConnectException comes from the host's
        // answer, not the system's network state.
        host.network = false
        val offline = results(client.networkBoundResource({ api.getCloudQiNiuConfig() }, mapper = { it }))
        assertTrue((offline[0] as HttpResult.Failure).throwable is NetworkConnectException)
        assertEquals(2, offline.size)
    }

    @Test
    fun sdkObserverDoesNotShowLoadingAndEndsFailuresWithOnFailure() {
        val ui = RecordingUi()
        val flow = repository.networkBoundResource({ api.deviceInfo("{}".toRequestBody()) }, mapper = { it })
        // With YoyoSdkHttpDataObserver, no showLoading appears; the refused deviceInfo call
        // toasts, dismisses loading, and onFailure receives a WebServiceConnectException.
        observe(flow, YoyoSdkHttpDataObserver(ui, { ui.calls += "onSuccess" }, { ui.calls += "onFailure ${it.javaClass.simpleName}" }))
        assertEquals(listOf("toast the stand-in grants no activation", "dismissLoading", "onFailure WebServiceConnectException", "dismissLoading"), ui.calls)
    }

    @Test
    fun fixedAndCommonHeadersGoOnEveryRequest() {
        val server = MockWebServer().apply { start() }
        server.enqueue(MockResponse().setBody("""{"code":200,"msg":"ok","data":[]}"""))
        // The sn and the common header map are set before the client is built, and the map is
        // emptied afterwards so that later tests send no shop-code.
        ScBaseConfig.sn = "SN-H"
        YoyoSdkHttpHeaderConfig.instance.setCommHeader(mapOf("shop-code" to "S-1"))
        // The queued body is a valid reply with empty data, so the call succeeds and only the
        // recorded headers matter.
        runBlocking { YoyoSdkHttpClient(server.url("/").toString()).createService(YoyoSdkApiService::class.java).getLastVersions() }
        val request = server.takeRequest()
        assertEquals(listOf("SN-H", "S-1", "application/json"), listOf("sn", "shop-code", "Content-Type").map { request.getHeader(it) })
        YoyoSdkHttpHeaderConfig.instance.setCommHeader(emptyMap())
        server.shutdown()
    }

    @Test
    fun autoIpKeepsPathAndQueryOnTheConfiguredHostOrTheRequestedOneIfUnreadable() {
        // The client starts on an unusable host. With the auto-IP flag set, the host given to
        // updateUrl replaces the request's host while the path and query stay.
        val client = YoyoSdkHttpClient("http://unused.invalid:1/", true)
        client.updateUrl("https://api.service.example/")
        File(TestCloud.files, "map/v-auto").mkdirs()
        File(TestCloud.files, "map/v-auto/auto.map").writeText("map")
        val answer = runBlocking { client.createService(YoyoSdkApiService::class.java).downloadMapFile("v-auto") }
        assertEquals("http://static.cdn.example/map/v-auto/auto.map", answer!!.httpBody!!.map_file_url)
        // A url with no scheme can't be read as a host, so requests keep the host they name and
        // still reach the test cloud.
        val unreadable = YoyoSdkHttpClient("https://api.service.example/", true).apply { updateUrl("api.service.example") }
        val kept = runBlocking { unreadable.createService(YoyoSdkApiService::class.java).downloadMapFile("v-auto") }
        assertEquals("http://static.cdn.example/map/v-auto/auto.map", kept!!.httpBody!!.map_file_url)
        // HttpClient follows the same rule: its unreadable url leaves the requested host in place,
        // so the query call still answers 200.
        HttpClient.instance.url = "api.service.example"
        val request = Request.Builder().url("https://api.service.example/api/v2/vendor/map/file?vendor_key=v-auto").build()
        assertEquals(200, HttpClient.instance.initBuilderClient(null, true).newCall(request).execute().use { it.code })
    }
}
