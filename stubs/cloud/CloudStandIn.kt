/*
 * Stand-in for the servers that yoyonet talks to and that can't be had here: the vendor cloud's
 * REST API (https://api.service.example/) and websocket, Qiniu's zone query (https://uc.qbox.me)
 * and form and chunked upload (https://up.qiniu.example/), and the static file host (http://static.cdn.example/).
 * It answers from what it is given (a folder of files, the keys it starts with) and from each
 * request. Names reach it through a hosts file; HTTPS uses stubs/cloud/standin.p12.
 */
package standin

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.LinkedBlockingQueue
import java.util.zip.CRC32
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class CloudStandIn(
    /** Its files: map/<vendor key>/<map file>, versions.json, and what is uploaded or served. */
    val files: File,
    /** The aiKey that devices sign their websocket connect with. */
    val aiKey: String,
    val wsPort: Int = 8765,
    val accessKey: String = "standin-ak",
    private val secretKey: String = "standin-sk",
    val bucket: String = "yoyo",
    private val keyStore: File = File("stubs/cloud/standin.p12"),
    private val httpsPort: Int = 443,
    private val httpPort: Int = 80,
) {
    private val gson = GsonBuilder().disableHtmlEscaping().serializeNulls().create()
    private val https = MockWebServer()
    private val http = MockWebServer()
    private var ws = MockWebServer()
    private val devices = CopyOnWriteArraySet<WebSocket>()

    /** The blocks of Qiniu's chunked uploads, by ctx. */
    private val blocks = ConcurrentHashMap<String, Buffer>()

    /** The bodies the API recorded, by path. */
    val recorded = LinkedBlockingQueue<Pair<String, JsonElement>>()

    /** Each websocket connect: "accepted <sn>" or "refused <sn>". */
    val connects = LinkedBlockingQueue<String>()

    /** Every message a device sent on the websocket. */
    val deviceMessages = LinkedBlockingQueue<JsonObject>()

    fun start(): CloudStandIn {
        val keys = KeyStore.getInstance("PKCS12")
        keyStore.inputStream().use { keys.load(it, PASSWORD) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, PASSWORD)
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        https.useHttps(tls.socketFactory, false)
        serve(https, httpsPort, ::secure)
        serve(http, httpPort, ::static)
        serve(ws, wsPort, ::socket)
        println("stand-in: https 127.0.0.1:$httpsPort, static http 127.0.0.1:$httpPort, websocket ws://127.0.0.1:$wsPort/, files $files")
        return this
    }

    private fun serve(server: MockWebServer, port: Int, handler: (RecordedRequest) -> MockResponse) {
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handler(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun stop() {
        devices.forEach { it.close(1001, "stand-in stops") }
        listOf(https, http, ws).forEach { it.shutdown() }
    }

    /** Closes every device connection normally (code 1000). */
    fun closeDevices() = devices.forEach { it.close(1000, "stand-in closes") }

    /** Restarts the websocket service, which drops every device connection at once. */
    fun disconnect() {
        ws.shutdown()
        devices.clear()
        ws = MockWebServer().also { serve(it, wsPort, ::socket) }
    }

    /** Sends one message to every connected device. */
    fun sendToDevices(text: String) {
        println("stand-in -> devices (${devices.size}): $text")
        devices.forEach { it.send(text) }
    }

    /** A Qiniu upload token for the bucket: access key, HMAC-SHA1 sign and the encoded put policy. */
    fun uploadToken(deadline: Long = System.currentTimeMillis() / 1000 + 3600): String {
        val policy = base64("""{"scope":"$bucket","deadline":$deadline}""".toByteArray())
        return "$accessKey:${sign(policy)}:$policy"
    }

    private fun sign(data: String): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secretKey.toByteArray(), "HmacSHA1")) }
        return base64(mac.doFinal(data.toByteArray()))
    }

    private fun base64(bytes: ByteArray) = Base64.getUrlEncoder().encodeToString(bytes)

    private fun json(code: Int, body: Any, headers: Map<String, String> = emptyMap()) = MockResponse()
        .setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8")
        .apply { headers.forEach { setHeader(it.key, it.value) } }
        .setBody(if (body is String) body else gson.toJson(body))

    private fun envelope(code: Int, msg: String, data: Any?) =
        json(200, JsonObject().apply {
            addProperty("code", code); addProperty("msg", msg); add("data", gson.toJsonTree(data))
        })

    private fun secure(request: RecordedRequest): MockResponse = when (request.getHeader("Host")?.substringBefore(':')) {
        "uc.qbox.me" -> zone(request)
        "up.qiniu.example" -> upload(request)
        else -> api(request)
    }

    // The vendor cloud API: envelope {"code","msg","data"}.
    private fun api(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        return when ("${request.method} ${url.encodedPath}") {
            "GET /api/v2/vendor/map/file" -> {
                val vendor = url.queryParameter("vendor_key").orEmpty()
                val map = File(files, "map/$vendor").listFiles()?.firstOrNull { it.isFile && vendor.isNotEmpty() }
                if (map == null) envelope(404, "no map file for vendor '$vendor'", null)
                else envelope(200, "success", mapOf("map_file_url" to "http://static.cdn.example/map/$vendor/${map.name}"))
            }
            "POST /api/v2/shop/learn/file/upload", "POST /api/v2/shop/learn/file/report",
            "POST /api/v2/sku/skusave", "POST /api/v2/shop/create", "POST /api/v2/data/matching/logs",
            "POST /api/v2/device/version", "POST /api/v2/device/log" -> {
                val body = try {
                    JsonParser.parseString(request.body.readUtf8())
                } catch (e: Exception) {
                    return json(400, mapOf("code" to 400, "msg" to "the body is no JSON"))
                }
                println("stand-in recorded ${url.encodedPath}: $body")
                recorded.offer(url.encodedPath to body)
                envelope(200, "success", body.takeUnless { url.encodedPath.startsWith("/api/v2/shop/learn/file/") })
            }
            "GET /api/v2/device/file/token", "GET /api/v2/device/identifyImageUpToken" ->
                envelope(200, "success", mapOf("token" to uploadToken(), "uploadDomain" to "http://static.cdn.example/"))
            "GET /api/v2/app/version/latest" -> {
                val versions = File(files, "versions.json")
                envelope(200, "success", if (versions.isFile) JsonParser.parseString(versions.readText()) else JsonArray())
            }
            "GET /api/v2/keyword/match/table" -> {
                val table = File(files, "match.json")
                envelope(200, "success", if (table.isFile) JsonParser.parseString(table.readText()) else mapOf("match" to JsonArray()))
            }
            "POST /api/v2/device/createActive", "POST /api/v2/device/info" -> {
                println("stand-in refused activation ${url.encodedPath}: ${request.body.readUtf8()}")
                envelope(403, "the stand-in grants no activation", null)
            }
            else -> json(404, mapOf("code" to 404, "msg" to "no such API: ${request.method} ${url.encodedPath}"))
        }
    }

    // Qiniu's zone query: this stand-in's own host takes the uploads of every zone.
    private fun zone(request: RecordedRequest): MockResponse {
        // Only the access key is checked and the bucket parameter is ignored, with one upload host
        // and no backups for every kind. Qiniu's zone query answers per bucket, with the hosts of
        // that bucket's region.
        if (request.requestUrl?.queryParameter("ak") != accessKey) return json(401, mapOf("error" to "unknown access key"))
        val hosts = mapOf("main" to listOf("up.qiniu.example"), "backup" to emptyList<String>())
        val up = listOf("acc", "src", "old_acc", "old_src").associateWith { hosts }
        return json(200, mapOf("ttl" to 86400, "up" to up))
    }

    // Qiniu's uploads: the form upload (multipart fields token, key and file), and the chunked one
    // (mkblk/<block size> with a block's first chunk, bput/<ctx>/<offset> with each next chunk,
    // mkfile/<file size>/key/<URL-safe Base64 key> with the blocks' last ctx values), whose
    // requests carry "Authorization: UpToken <token>".
    private fun upload(request: RecordedRequest): MockResponse {
        val reply = mapOf("X-Reqid" to "standin-${System.nanoTime()}")
        val path = request.requestUrl!!.pathSegments.filter { it.isNotEmpty() }
        val body = request.body.readByteArray()
        val chunked = path.firstOrNull() in listOf("mkblk", "bput", "mkfile")
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (request.method != "POST" || !chunked && boundary.isNullOrEmpty()) return json(400, mapOf("error" to "no multipart form"), reply)
        val parts = if (chunked) emptyMap() else multipart(body, boundary!!)
        val token = if (chunked) request.getHeader("Authorization").orEmpty().removePrefix("UpToken ")
        else parts["token"]?.let { String(it) }.orEmpty()
        refusal(token.split(':'))?.let { return json(401, mapOf("error" to it), reply) }
        if (!chunked) return store(parts["key"]?.let { String(it) }, parts["file"] ?: return json(400, mapOf("error" to "no file"), reply), reply)
        return when (path[0]) {
            "mkblk" -> chunk("block-${System.nanoTime()}", Buffer(), body, reply)
            "bput" -> {
                val block = path.getOrNull(1)?.let { blocks[it] } ?: return json(400, mapOf("error" to "unknown ctx"), reply)
                if (path.getOrNull(2)?.toLongOrNull() != block.size) return json(400, mapOf("error" to "offset is not ${block.size}"), reply)
                chunk(path[1], block, body, reply)
            }
            else -> { // mkfile
                val options = path.drop(2).chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
                val joined = Buffer()
                for (ctx in String(body).split(',')) joined.writeAll(blocks.remove(ctx) ?: return json(400, mapOf("error" to "unknown ctx $ctx"), reply))
                if (path.getOrNull(1)?.toLongOrNull() != joined.size) return json(400, mapOf("error" to "the blocks hold ${joined.size} bytes"), reply)
                store(options["key"]?.let { String(Base64.getUrlDecoder().decode(it)) }, joined.readByteArray(), reply)
            }
        }
    }

    /**
     * The same ctx is returned for every chunk of a block. Qiniu returns a new ctx with each
     * chunk, and the latest one is what the next bput or mkfile must use.
     */
    private fun chunk(ctx: String, block: Buffer, bytes: ByteArray, reply: Map<String, String>): MockResponse {
        blocks[ctx] = block.write(bytes)
        val crc = CRC32().apply { update(bytes) }.value
        return json(200, mapOf("ctx" to ctx, "offset" to block.size, "crc32" to crc), reply)
    }

    /** Why a Qiniu upload token (access key, sign, encoded put policy) is refused, or null. */
    private fun refusal(token: List<String>): String? {
        val policy = token.getOrNull(2)?.let { runCatching { JsonParser.parseString(String(Base64.getUrlDecoder().decode(it))).asJsonObject }.getOrNull() }
        return when {
            token.size != 3 || token[0] != accessKey || token[1] != sign(token[2]) || policy == null -> "bad token"
            policy.get("deadline").asLong < System.currentTimeMillis() / 1000 -> "expired token"
            // Only the bucket before any colon is checked. In Qiniu, a scope of bucket:key also
            // limits the upload to that key.
            policy.get("scope").asString.substringBefore(':') != bucket -> "scope does not match the bucket"
            else -> null
        }
    }

    /** Stores an uploaded file as DIR/<key> (its SHA-1 when there is no key). */
    private fun store(name: String?, bytes: ByteArray, reply: Map<String, String>): MockResponse {
        // The hash is the hex SHA-1 of the content, unlike Qiniu, whose hash is its own etag, a
        // URL-safe Base64 string derived from SHA-1.
        val hash = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }
        val key = name ?: hash
        val target = File(files, key).canonicalFile
        if (!target.path.startsWith(files.canonicalPath + File.separator)) return json(400, mapOf("error" to "bad key"), reply)
        target.parentFile.mkdirs()
        target.writeBytes(bytes)
        println("stand-in stored upload $key (${bytes.size} bytes, sha1 $hash)")
        return json(200, mapOf("hash" to hash, "key" to key), reply)
    }

    private fun multipart(body: ByteArray, boundary: String): Map<String, ByteArray> {
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { part ->
            val head = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val name = Regex("name=\"([^\"]*)\"").find(part.substring(0, head))?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substring(head + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }

    // Static files, with Content-Length and byte ranges.
    private fun static(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath.let { java.net.URLDecoder.decode(it, "UTF-8") }
        val file = File(files, path).canonicalFile
        if (request.method != "GET" || !file.isFile || !file.path.startsWith(files.canonicalPath + File.separator))
            return MockResponse().setResponseCode(404).setBody("not found: $path")
        val bytes = file.readBytes()
        val range = request.getHeader("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
            ?: return MockResponse().setBody(Buffer().write(bytes))
        val start = range.groupValues[1].toLong()
        val end = minOf(range.groupValues[2].toLongOrNull() ?: Long.MAX_VALUE, bytes.size - 1L)
        if (start >= bytes.size) return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */${bytes.size}")
        return MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes $start-$end/${bytes.size}")
            .setBody(Buffer().write(bytes, start.toInt(), (end - start + 1).toInt()))
    }

    // The vendor cloud websocket: a device is let in when sign = md5(sn + time + aiKey).
    private fun socket(request: RecordedRequest): MockResponse {
        val sn = request.getHeader("sn").orEmpty()
        val time = request.getHeader("time").orEmpty()
        val expected = MessageDigest.getInstance("MD5").digest((sn + time + aiKey).toByteArray())
            .joinToString("") { "%02x".format(it) }
        if (sn.isEmpty() || request.getHeader("sign") != expected) {
            println("stand-in refused websocket of sn '$sn': sign does not match")
            connects.offer("refused $sn")
            return MockResponse().setResponseCode(400).setBody("sign refused")
        }
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                devices.add(webSocket)
                connects.offer("accepted $sn")
                println("stand-in: device $sn connected")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                println("stand-in <- device $sn: $text")
                val message = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
                deviceMessages.offer(message)
                if (message.get("msgType")?.asString == "1001") {
                    webSocket.send(gson.toJson(mapOf("uid" to message.get("uid")?.asString, "msgType" to "2001")))
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                devices.remove(webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                devices.remove(webSocket)
            }
        })
    }

    companion object {
        private val PASSWORD = "standin".toCharArray()
    }
}

/**
 * Starts the stand-in: --files DIR --ai-key KEY [--ws-port 8765] [--access-key AK]
 * [--secret-key SK] [--bucket B]. Each line typed on standard input goes to the connected devices.
 */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val standIn = CloudStandIn(
        files = File(options["files"] ?: "target/cloud-files").apply { mkdirs() }.canonicalFile,
        aiKey = options["ai-key"] ?: error("--ai-key is needed"),
        wsPort = options["ws-port"]?.toInt() ?: 8765,
        accessKey = options["access-key"] ?: "standin-ak",
        secretKey = options["secret-key"] ?: "standin-sk",
        bucket = options["bucket"] ?: "yoyo",
    ).start()
    while (true) {
        val line = readLine() ?: break
        if (line.isNotBlank()) standIn.sendToDevices(line.trim())
    }
    Thread.currentThread().join()
}
