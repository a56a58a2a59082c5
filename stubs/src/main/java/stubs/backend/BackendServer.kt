package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/**
 * Stands in for the SDK's game-platform backend: one HTTP server on 127.0.0.1 that answers the
 * requests the SDK sends to `<server>/<group>/<name>` (see the SDK's protocol.UrlManager), computing
 * each answer from the request and its own in-memory state ([apps], [players]).
 *
 * Plain JVM code (JDK HttpServer; org.json is the copy in android-all, the same one the SDK sees under
 * Robolectric). Each area adds its routes with [route] in its own file, called from the constructor.
 * A request sent in the envelope (header `ISCRYPT: 1`, see [Envelope]) is opened before its handler
 * runs, and the reply is sealed the same way.
 */
class BackendServer {
    private val routes = ConcurrentHashMap<String, (BackendRequest) -> BackendReply>()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** Every request received, in order, as its handler saw it (envelope opened). */
    val requests: MutableList<BackendRequest> = CopyOnWriteArrayList()
    val apps = Apps()
    val players = Players()
    val iap = Iap()
    val pushAnalytics = PushAnalyticsStore()
    val promotion = PromotionStore()
    val authSocial = AuthSocialStore()
    val deviceManagement = DeviceManagementStore()
    val adultConfirm = AdultConfirmStore()
    val auth = AuthV4Store()
    val providers = ProviderStore(auth.links)
    val chat = ChatStore()

    var baseUrl: String = ""
        private set

    /** How many of the coming requests are answered 503, as by an overloaded server; each counts down. */
    val unavailable = java.util.concurrent.atomic.AtomicInteger(0)

    init {
        provisionRoutes()
        dataStoreRoutes()
        matchMakingRoutes()
        iapRoutes()
        pushAnalyticsRoutes()
        promotionRoutes()
        authSocialRoutes()
        authSubRoutes()
        authV4Routes()
        chat.routes(this)
    }

    /** Starts listening on 127.0.0.1 ([port] 0 picks a free one) and returns `http://127.0.0.1:<port>`. */
    @Synchronized
    fun start(port: Int = 0): String {
        check(server == null) { "already started" }
        val threads = Executors.newCachedThreadPool { Thread(it, "backend-stand-in").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), port), 0).apply {
            setExecutor(threads)
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
        pool = threads
        baseUrl = "http://127.0.0.1:${server!!.address.port}"
        return baseUrl
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        chat.stop()
        pool?.shutdownNow()
        server = null
        pool = null
    }

    /**
     * Answers `<baseUrl>/<path>` (e.g. "provision/metadata_init_interaction") and, unless a longer route
     * matches, the paths below it, with [handler]; replaces an earlier route.
     */
    fun route(path: String, handler: (BackendRequest) -> BackendReply) {
        routes[path.trim('/')] = handler
    }

    /** The requests received on [path], in order. */
    fun requests(path: String): List<BackendRequest> = requests.filter { it.path == path.trim('/') }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase(Locale.US) to it.value.first() }
        val raw = exchange.requestBody.readBytes()
        val encrypted = headers["iscrypt"] == "1"
        val reply = try {
            val text = if (encrypted) Envelope.open(headers["timestamp"], headers["signature"], raw) else String(raw, Charsets.UTF_8)
            val request = BackendRequest(exchange.requestMethod, path, query(exchange.requestURI.rawQuery), headers, text, raw)
            requests += request
            if (unavailable.getAndUpdate { if (it > 0) it - 1 else 0 } > 0) BackendReply(503, "unavailable", "text/plain; charset=utf-8")
            else (routes[path] ?: routes.entries.filter { path.startsWith(it.key + "/") }.maxByOrNull { it.key.length }?.value)
                ?.invoke(request) ?: BackendReply(404, "no route for /$path", "text/plain; charset=utf-8")
        } catch (e: Envelope.Invalid) {
            BackendReply(400, e.message ?: "invalid envelope", "text/plain; charset=utf-8")
        } catch (e: JSONException) {
            BackendReply(400, "invalid JSON: ${e.message}", "text/plain; charset=utf-8")
        } catch (e: Exception) {
            BackendReply(500, e.toString(), "text/plain; charset=utf-8")
        }
        var body = reply.body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.apply {
            reply.headers.forEach { (k, v) -> set(k, v) }
            set("Date", HTTP_DATE.format(ZonedDateTime.now(ZoneOffset.UTC)))
            // HttpServer closes the connection a request asks closed, without saying so: HttpURLConnection would reuse the closed one.
            if (headers["connection"].equals("close", ignoreCase = true)) set("Connection", "close")
            if (encrypted && reply.status == 200) {
                val (timestamp, signature, sealed) = Envelope.seal(body)
                set("TIMESTAMP", timestamp)
                set("SIGNATURE", signature)
                set("Content-Type", "text/plain; charset=utf-8")
                body = sealed
            } else {
                set("Content-Type", reply.contentType)
            }
        }
        exchange.sendResponseHeaders(reply.status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "").take(2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private companion object {
        val HTTP_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
    }
}

/** A received request; [text] is the plain body (the envelope already opened). Header names are lower-case. */
class BackendRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val text: String,
    /** The body as received (still sealed when it came in the envelope); binary bodies are read here. */
    val raw: ByteArray = text.toByteArray(Charsets.UTF_8),
) {
    /** The body as JSON (an empty object for an empty body). */
    val json: JSONObject by lazy { if (text.isBlank()) JSONObject() else JSONObject(text) }

    fun header(name: String): String? = headers[name.lowercase(Locale.US)]

    /** The player the `X-Access-Token` header was issued to, or null when it is missing, forged or expired. */
    fun player(players: Players): Player? = players.byAccessToken(header("X-Access-Token"))

    override fun toString() = "$method /$path $text"
}

class BackendReply(
    val status: Int,
    val body: String,
    val contentType: String = "application/json; charset=utf-8",
    val headers: Map<String, String> = emptyMap(),
) {
    companion object {
        fun json(body: JSONObject, status: Int = 200) = BackendReply(status, body.toString())

        fun html(body: String) = BackendReply(200, body, "text/html; charset=utf-8")

        /** The result shape of the provision, login-center and membership answers: `result_code` 0 is success. */
        fun result(data: JSONObject?, code: Int = 0, message: String = if (code == 0) "success" else "failure") =
            json(jsonOf("result_code" to code, "result_msg" to message, "data" to data))
    }
}

/** A JSON object of [pairs]; a null value is left out. */
fun jsonOf(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> if (v != null) put(k, v) } }
