/*
 * Robolectric tests of QiNiuManager's uploads against TestCloud, which each test reads back
 * through its files folder. setUp writes a fresh random temp file and fetches an upload token
 * through YoyoSdkApiService. It stores the token in the global Constant.configToken and its Base64
 * form in Constant.confIcon. Because setUp runs before every test, a test that blanks or corrupts
 * the token never affects the next one. Each test starts an upload, blocks in await until the
 * callback arrives, then checks the callback's arguments and the bytes stored under the key.
 */
package com.vallaria.yoyonet.qiniu

import android.util.Base64
import com.vallaria.yoyodata.constants.Constant
import com.vallaria.yoyonet.ExampleCallback
import com.vallaria.yoyonet.TestCloud
import com.vallaria.yoyonet.idleUntil
import com.vallaria.yoyonet.http.YoyoSdkApiService
import com.vallaria.yoyonet.http.client.YoyoSdkHttpClient
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Random

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class QiNiuUploadTest {
    /**
     * 300 × 1024 = 307,200 random bytes, below the size the large file is made to exceed, so this
     * file takes the single-request path. JUnit builds a new instance per test, so each test gets
     * new content.
     */
    private val bytes = ByteArray(300 * 1024).also(Random()::nextBytes)
    private lateinit var file: File

    /** Over QiNiuManager's 1 MiB threshold, so it goes up in 512 KiB chunks. */
    private val large by lazy { Files.createTempFile("upload", ".zip").toFile().apply { writeBytes(ByteArray(1600 * 1024).also(Random()::nextBytes)) } }

    @Before
    fun setUp() {
        ExampleCallback.install()
        TestCloud.standIn
        file = Files.createTempFile("upload", ".bin").toFile().apply { writeBytes(bytes) }
        // The host takes the upload token from the vendor cloud.
        val api = YoyoSdkHttpClient("https://api.service.example/").createService(YoyoSdkApiService::class.java)
        // runBlocking waits for the suspend call. A null at any layer of the reply throws here, so
        // every test fails in setup rather than uploading without a token.
        Constant.configToken = runBlocking { api.getCloudQiNiuConfigV2() }!!.httpBody!!.token!!
        Constant.confIcon = Base64.encodeToString(Constant.configToken.toByteArray(), Base64.NO_WRAP)
    }

    /** Waits for the callback, which comes on the main thread. */
    private fun <T> await(start: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        // A callback that delivers null can't be told from no callback at all, so check fails with
        // "no callback" in both cases.
        start { result = it }
        check(idleUntil(10) { result != null }) { "no callback" }
        return result!!
    }

    private fun stored(key: String) = File(TestCloud.files, key).readBytes()

    @Test
    fun fileIsStoredUnderItsKey() {
        val answer = await<List<Any?>> { done -> QiNiuManager.instance.uploadFile(file.path, "img/a.jpg", "md5-a") { c, m, f, md5 -> done(listOf(c, m, f, md5)) } }
        assertEquals(listOf(0, "上传成功", "img/a.jpg", "md5-a"), answer)
        assertArrayEquals(bytes, stored("img/a.jpg"))
    }

    @Test
    fun iconUploadDecodesItsStoredToken() {
        val answer = await<List<Any?>> { done -> QiNiuManager.instance.uploadFile(file.path, "icon/b.png") { c, m, f -> done(listOf(c, m, f)) } }
        assertEquals(listOf(0, "上传成功", "icon/b.png"), answer)
        assertArrayEquals(bytes, stored("icon/b.png"))
    }

    @Test
    fun zipUploadInOneRequestOrInChunksAnswersKeyAndHash() {
        // Both sizes go through the same assertions, so the single-request and the chunked path
        // must answer the same key and hash.
        for ((upload, key) in listOf(file to "learn/c.zip", large to "learn/large.zip")) {
            val (code, reply) = await<Pair<Int, JSONObject?>> { done -> QiNiuManager.instance.uploadZipFile(upload.path, key) { c, _, r -> done(c to r) } }
            val content = upload.readBytes()
            // Lowercase hex, two digits per byte. Negative bytes format as unsigned, so -1 becomes
            // ff.
            val sha1 = MessageDigest.getInstance("SHA-1").digest(content).joinToString("") { "%02x".format(it) }
            assertEquals(0 to "$key $sha1", code to "${reply!!["key"]} ${reply["hash"]}")
            assertArrayEquals(content, stored(key))
        }
    }

    @Test
    fun missingTokenOrFileIsRefusedBeforeUploading() {
        val missing = file.path + ".gone"
        assertEquals(-2 to "图片文件不存在", await { done -> QiNiuManager.instance.uploadFile(missing, "x", "m") { c, m, _, _ -> done(c to m) } })
        // The parent directory exists but is no file, and uploadZipFile is expected to refuse it
        // like a missing path.
        assertEquals(-2 to "文件不存在", await { done -> QiNiuManager.instance.uploadZipFile(file.parent!!, "x") { c, m, _ -> done(c to m) } })
        // The file checks above ran with a valid token, so their -2 comes from the file alone.
        // From here on the file exists, so -1 comes from the blank token alone.
        Constant.configToken = ""
        assertEquals(-1 to "参数异常", await { done -> QiNiuManager.instance.uploadFile(file.path, "x", "m") { c, m, _, _ -> done(c to m) } })
        assertEquals(-1 to "参数异常", await { done -> QiNiuManager.instance.uploadZipFile(file.path, "x") { c, m, _ -> done(c to m) } })
    }

    @Test
    fun expiredOrWronglySignedTokenGets401() {
        Constant.configToken = TestCloud.standIn.uploadToken(deadline = System.currentTimeMillis() / 1000 - 60)
        assertEquals(401L, await<Int> { done -> QiNiuManager.instance.uploadZipFile(file.path, "learn/old.zip") { c, _, _ -> done(c) } }.toLong())
        assertEquals(401L, await<Int> { done -> QiNiuManager.instance.uploadZipFile(large.path, "learn/old-large.zip") { c, _, _ -> done(c) } }.toLong())
        // Reversing the sign keeps three colon-separated parts and the access key, so only the
        // signature check can reject the token.
        val parts = TestCloud.standIn.uploadToken().split(':')
        Constant.configToken = "${parts[0]}:${parts[1].reversed()}:${parts[2]}"
        assertEquals(401L, await<Int> { done -> QiNiuManager.instance.uploadFile(file.path, "img/bad.jpg", "m") { c, _, _, _ -> done(c) } }.toLong())
    }
}
