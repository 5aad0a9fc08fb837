package com.vallaria.yoyonet

import com.google.gson.JsonElement
import org.robolectric.shadows.ShadowLooper
import standin.CloudStandIn
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * Idles the main looper (where the module's callbacks are posted) until the condition holds, for
 * at most the seconds given; whether it held.
 */
fun idleUntil(seconds: Int, condition: () -> Boolean): Boolean {
    repeat(seconds * 40) {
        ShadowLooper.idleMainLooper()
        if (condition()) return true
        Thread.sleep(25)
    }
    return false
}

/** The cloud stand-in that the tests share, started on first use. */
object TestCloud {
    const val AI_KEY = "test-ai-key"
    const val WS_PORT = 18765
    val files: File = Files.createTempDirectory("cloud").toFile()
    val standIn: CloudStandIn by lazy { CloudStandIn(files, AI_KEY, WS_PORT).start() }

    /** Puts a file that the static host serves; its URL. */
    fun serve(path: String, bytes: ByteArray): String {
        File(files, path).apply { parentFile.mkdirs() }.writeBytes(bytes)
        return "http://static.cdn.example/$path"
    }

    /** The next body the stand-in recorded for the path. */
    fun recorded(path: String, seconds: Long = 15): JsonElement? {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (System.nanoTime() < end) {
            val (at, body) = standIn.recorded.poll(100, TimeUnit.MILLISECONDS) ?: continue
            if (at == path) return body
        }
        return null
    }
}
