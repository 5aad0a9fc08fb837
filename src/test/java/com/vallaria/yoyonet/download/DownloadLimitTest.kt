/*
 * Drives the shared DownloadLimitManager against the test cloud's static host and MockWebServer.
 * It covers whole lists, failing files, files already present, resumed .temp files, the
 * five-download limit and cancelling. Downloads finish off the test thread, so each check polls
 * with waitFor instead of asserting at once. Finished files are looked up in the shortcuts folder
 * by the last segment of their URL.
 */
package com.vallaria.yoyonet.download

import com.vallaria.yoyodata.constants.Constant
import com.vallaria.yoyonet.ExampleCallback
import com.vallaria.yoyonet.TestCloud
import com.vallaria.yoyonet.idleUntil
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class DownloadLimitTest {
    /**
     * The manager is shared across tests, so the limit test pauses all its URLs before it ends.
     */
    private val manager = DownloadLimitManager.getInstance()
    private val dir get() = File(Constant.getPathShortCuts()).apply { mkdirs() }

    @Before
    fun setUp() {
        ExampleCallback.install()
        // Reading the lazy property starts the test cloud before any URL is requested.
        TestCloud.standIn
    }

    private fun serve(name: String, size: Int = 20_000): Pair<String, ByteArray> {
        // Random bytes make the byte-for-byte check prove that the file came from this download.
        val bytes = Random.nextBytes(size)
        return TestCloud.serve(name, bytes) to bytes
    }

    /** Each end of a download starts the next one on the main looper. */
    private fun waitFor(seconds: Int = 20, condition: () -> Boolean) = idleUntil(seconds, condition)

    private fun downloaded(name: String) = File(dir, name).takeIf { it.isFile }?.readBytes()

    /** A server whose files are 1000 bytes long to the size lookup; each ranged GET gets [ranged]. */
    private fun sizedServer(ranged: (RecordedRequest) -> MockResponse) = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // Splitting on the RANGE header lets a test fail or stall only the transfer, while the
            // length is still found.
            override fun dispatch(request: RecordedRequest) =
                if (request.getHeader("RANGE") == null) MockResponse().setBody("x".repeat(1000)) else ranged(request)
        }
        start()
    }

    @Test
    fun listEndsWithEveryFileCompleteAndTheMissingOneFailing() {
        val files = (1..6).map { serve("list-$it-${System.nanoTime()}.bin") }
        // Seven URLs: the six files, the third one again, and one the host lacks. A fixed seed
        // keeps the shuffled order repeatable.
        val urls = files.map { it.first } + files[2].first + "http://static.cdn.example/missing-${System.nanoTime()}.bin"
        manager.downloads(urls.shuffled(Random(7)))
        assertTrue(waitFor { urls.none(manager::getWaitUrl) && files.all { (url, bytes) -> downloaded(url.substringAfterLast('/')).contentEquals(bytes) } })
        assertFalse(File(dir, urls.last().substringAfterLast('/')).exists())
        // Neither the finished files nor the failed one leave a .temp file behind.
        assertTrue(dir.list()!!.none { it.endsWith(".temp") })
    }

    @Test
    fun fileWithoutLengthOrWithAnErrorStatusEndsInAnErrorAndTheNextStarts() {
        // The empty file has no length and the 404 server returns an error status; both must end
        // so that the third download still runs.
        val empty = TestCloud.serve("empty-${System.nanoTime()}.bin", ByteArray(0))
        val gone = sizedServer { MockResponse().setResponseCode(404).setBody("not found") }
        val failing = gone.url("/gone-${System.nanoTime()}.bin").toString()
        val (url, bytes) = serve("after-empty-${System.nanoTime()}.bin")
        manager.downloads(listOf(empty, failing, url))
        assertTrue(waitFor { downloaded(url.substringAfterLast('/')).contentEquals(bytes) })
        assertFalse(File(dir, empty.substringAfterLast('/')).exists())
        assertFalse(File(dir, failing.substringAfterLast('/')).exists())
        gone.shutdown()
    }

    @Test
    fun fileAlreadyOnDiskIsSkipped() {
        // One URL has a sub path, but both are looked up by their last segment. So a file of that
        // name in the folder counts as present and is left as it is.
        val kept = listOf("kept-${System.nanoTime()}.bin", "sub/kept-${System.nanoTime()}.bin").map { serve(it).first }
        kept.forEach { File(dir, it.substringAfterLast('/')).writeText("already here") }
        val (next, bytes) = serve("next-${System.nanoTime()}.bin")
        manager.downloads(kept + next)
        assertTrue(waitFor { downloaded(next.substringAfterLast('/')).contentEquals(bytes) })
        kept.forEach { assertEquals("already here", File(dir, it.substringAfterLast('/')).readText()) }
    }

    @Test
    fun partialOrCompleteTempFileIsResumed() {
        for (kept in listOf(30_000, 100_000)) {
            val (url, bytes) = serve("resume-${System.nanoTime()}.bin", 100_000)
            val name = url.substringAfterLast('/')
            // The .temp file holds the first 30000 bytes on the first pass and all 100000 on the
            // second; either way the finished file must match the served bytes exactly.
            File(dir, "$name.temp").writeBytes(bytes.copyOf(kept))
            manager.download(url)
            assertTrue(waitFor { File(dir, name).isFile })
            assertArrayEquals(bytes, downloaded(name))
        }
    }

    @Test
    fun fiveRunAtOnceAndPauseStartsTheNext() {
        val started = CopyOnWriteArrayList<String>()
        val slow = sizedServer { started += it.path!!; MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE) }
        val urls = (1..6).map { slow.url("/slow-$it-${System.nanoTime()}.bin").toString() }
        // Each start is confirmed before the next call, so started grows in URL order while
        // NO_RESPONSE keeps every transfer hanging.
        urls.take(5).forEach { manager.download(it); assertTrue(waitFor(10) { started.size == urls.indexOf(it) + 1 }) }
        manager.download(urls[5])
        // Five transfers hang, so the sixth stays queued.
        assertTrue(waitFor(10) { manager.getWaitUrl(urls[5]) })
        assertEquals(5, started.size)
        manager.pauseDownload(urls[0])
        // Pausing one running download frees a slot, and the queued one then sends its ranged
        // request.
        assertTrue("$started ${manager.getWaitUrl(urls[5])}", waitFor(10) { started.size == 6 })
        urls.forEach { manager.pauseDownload(it) }
        slow.shutdown()
    }

    class Events {
        val posted = CopyOnWriteArrayList<DownloadInfo>()

        @Subscribe
        fun on(info: DownloadInfo) {
            posted += info
        }
    }

    @Test
    fun cancelResetsPostsAndDeletesTheFile() {
        val info = DownloadInfo("http://static.cdn.example/cancel.bin").apply { fileName = "cancel.bin"; progress = 500 }
        val file = File(dir, "cancel.bin").apply { writeText("partial") }
        val temp = File(dir, "cancel.bin.temp").apply { writeText("partial") }
        // Registered only around the call, so it sees only what cancelDownload posts before
        // returning.
        val events = Events().also { EventBus.getDefault().register(it) }
        manager.cancelDownload(info)
        EventBus.getDefault().unregister(events)
        assertEquals(listOf(info), events.posted)
        // Cancel resets progress to 0, sets the status to "cancel" and deletes both the file and
        // its .temp.
        assertEquals(0L to "cancel", info.progress to info.downloadStatus)
        assertFalse(file.exists() || temp.exists())
    }
}
