package stubs.backend

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * What the push and analytics part of the server keeps: the push tokens registered per app and
 * identity, the opened pushes, the analytics log batches, the concurrent-user reports and the
 * remote-logging tokens it issued.
 */
class PushAnalyticsStore {
    /** One registered push token; [identity] is the player id, else the vid, else the device id. */
    class PushToken(
        val appid: String, val identity: String, val market: String, val token: String, val senderId: String?,
        val notice: Int, val night: Int, val serverId: String, val logMessage: String,
    )

    /** One concurrent-user report as the binary body gives it; [activeStatus] is set on a standby retry. */
    class CcuReport(
        val standby: Boolean, val activeStatus: String?, val dateTime: Long, val appIndex: Long, val vid: Long, val did: Long,
        val sessionId: Long, val playTime: Long, val serverId: String, val playOutTime: Long, val prevLatency: Long,
        val timestampMillis: Long, val standbyTimestamp: Long, val uid: Long, val activeTime: Long, val country: String,
    )

    /** The latest token per "appid/market/identity". */
    val tokens = ConcurrentHashMap<String, PushToken>()
    /** Every token registration, in order. */
    val tokenRegistrations: MutableList<PushToken> = CopyOnWriteArrayList()
    val opens: MutableList<JSONObject> = CopyOnWriteArrayList()
    /** The `logBody` of each analytics batch received, in order. */
    val analyticsBatches: MutableList<JSONArray> = CopyOnWriteArrayList()
    val ccuReports: MutableList<CcuReport> = CopyOnWriteArrayList()
    private val remoteLoggingTokens = ConcurrentHashMap<String, Long>()

    /** Issues a remote-logging token (what the debug deep link carries) valid for [minutes]. */
    fun issueRemoteLoggingToken(minutes: Int): String =
        UUID.randomUUID().toString().also { remoteLoggingTokens[it] = System.currentTimeMillis() + minutes * 60_000L }

    /** Minutes left on [token], or null when it was not issued or has run out. */
    fun remoteLoggingMinutesLeft(token: String): Int? {
        val end = remoteLoggingTokens[token] ?: return null
        val left = end - System.currentTimeMillis()
        return if (left > 0) ((left + 59_999) / 60_000).toInt() else null
    }

    /** Every log of every batch, in the order received. */
    fun analyticsLogs(): List<JSONObject> = analyticsBatches.flatMap { batch -> (0 until batch.length()).map { batch.getJSONObject(it) } }
}

private fun sha256Hex(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/** The identity a push request names: player id, else vid, else device id. */
private fun identity(identifier: JSONObject?): String? =
    identifier?.let { id -> listOf("playerId", "vid", "did").map { id.optString(it) }.firstOrNull { it.isNotBlank() } }

private fun pushResult(code: Int, message: String, vararg fields: Pair<String, Any?>) =
    BackendReply.json(jsonOf("result_code" to code, "result_msg" to message, *fields))

/** The Firebase options of an app's push project, derived from its registration. */
private fun BackendServer.fcmOptions(appid: String): JSONObject {
    val app = apps.of(appid)
    val senderId = (100_000_000_000L + app.gameIndex * 1_000L + app.appIndex).toString()
    val hash = sha256Hex(appid)
    return jsonOf(
        "sender_id" to senderId,
        "api_key" to "stand-in-${hash.take(32)}",
        "project_id" to app.gameId.replace('.', '-'),
        "application_id" to "1:$senderId:android:${hash.take(16)}",
    )
}

internal fun BackendServer.pushAnalyticsRoutes() {
    // A request carrying an access token must carry a live one, as the server answers 401 otherwise.
    fun unauthorized(req: BackendRequest) = req.header("X-Access-Token") != null && req.player(players) == null

    route("pushv4/tokens") { req ->
        if (unauthorized(req)) return@route BackendReply(401, "invalid access token", "text/plain; charset=utf-8")
        val body = req.json
        val app = body.optJSONObject("app")
        val appid = app?.optString("appid").orEmpty()
        val token = body.optString("token")
        val identity = identity(body.optJSONObject("identifier"))
        val playerId = body.optJSONObject("identifier")?.optString("playerId").orEmpty()
        when {
            appid.isBlank() -> pushResult(1, "app.appid is required")
            token.isBlank() -> pushResult(1, "token is required")
            identity == null -> pushResult(1, "identifier is required")
            playerId.isNotBlank() && req.player(players)?.let { it.playerId.toString() != playerId } == true ->
                pushResult(1, "playerId does not match the access token")
            else -> {
                val agreement = body.optJSONObject("agreement")
                val entry = PushAnalyticsStore.PushToken(
                    appid, identity, body.optString("market"), token, body.optString("senderId").ifBlank { null },
                    agreement?.optInt("notice") ?: 0, agreement?.optInt("night") ?: 0,
                    app?.optString("server_id").orEmpty(), body.optJSONObject("log")?.optString("msg").orEmpty(),
                )
                pushAnalytics.tokens["$appid/${entry.market}/$identity"] = entry
                pushAnalytics.tokenRegistrations += entry
                pushResult(0, "success")
            }
        }
    }

    route("pushv4/agreement_info") { req ->
        if (unauthorized(req)) return@route BackendReply(401, "invalid access token", "text/plain; charset=utf-8")
        val body = req.json
        val appid = body.optJSONObject("app")?.optString("appid").orEmpty()
        val identity = identity(body.optJSONObject("identifier"))
        if (appid.isBlank() || identity == null) return@route pushResult(1, "app.appid and identifier are required")
        // The latest registration of this identity on any market; never registered reads as not agreed.
        val latest = pushAnalytics.tokenRegistrations.lastOrNull { it.appid == appid && it.identity == identity }
        pushResult(0, "success", "agreement" to jsonOf("notice" to (latest?.notice ?: 0), "night" to (latest?.night ?: 0)))
    }

    route("pushv4/fcm_info") { req ->
        val appid = req.json.optString("appid")
        if (appid.isBlank()) return@route pushResult(1, "appid is required")
        val options = fcmOptions(appid)
        pushResult(0, "success", *options.keys().asSequence().map { it to options.get(it) }.toList().toTypedArray())
    }

    route("pushv4/sender_id") { req ->
        val appid = req.json.optString("appid")
        if (appid.isBlank()) return@route pushResult(1, "appid is required")
        pushResult(0, "success", "sender_ids" to JSONArray().put(fcmOptions(appid).getString("sender_id")))
    }

    route("pushv4/opens") { req ->
        val body = req.json
        if (body.length() == 0) return@route pushResult(1, "open data is required")
        pushAnalytics.opens += body
        pushResult(0, "success")
    }

    route("analytics/log") { req ->
        val body = req.json
        val logs = body.optJSONArray("logBody")
        when {
            body.optString("appId").isBlank() -> pushResult(1, "appId is required")
            logs == null || logs.length() == 0 -> pushResult(1, "logBody is empty")
            (0 until logs.length()).any { logs.optJSONObject(it)?.optString("category").isNullOrBlank() } ->
                pushResult(1, "every log needs a category")
            else -> {
                pushAnalytics.analyticsBatches += logs
                pushResult(0, "success", "count" to logs.length())
            }
        }
    }

    fun ccu(req: BackendRequest, standby: Boolean): BackendReply {
        val raw = req.raw
        // 12 longs, the server-id length byte and the 2-byte country: 99 bytes plus the server id.
        if (raw.size < 99 || raw.size != 99 + (raw[48].toInt() and 0xff)) {
            return BackendReply(400, "invalid ccu body (${raw.size} bytes)", "text/plain; charset=utf-8")
        }
        val buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        val head = LongArray(6) { buffer.long }
        val serverId = ByteArray(buffer.get().toInt() and 0xff).also { buffer.get(it) }
        val tail = LongArray(6) { buffer.long }
        val country = ByteArray(2).also { buffer.get(it) }
        pushAnalytics.ccuReports += PushAnalyticsStore.CcuReport(
            standby, req.header("X-Ccu-Active-Status"), head[0], head[1], head[2], head[3], head[4], head[5],
            String(serverId), tail[0], tail[1], tail[2], tail[3], tail[4], tail[5], String(country),
        )
        return BackendReply.json(jsonOf("result" to "ok"))
    }
    route("ccu/active") { ccu(it, false) }
    route("ccu/standby") { ccu(it, true) }

    route("provision/verify_remote_logging") { req ->
        val body = req.json
        val token = body.optString("token")
        when {
            body.optString("appid").isBlank() || token.isBlank() -> BackendReply.result(null, 1, "appid and token are required")
            else -> {
                val minutes = pushAnalytics.remoteLoggingMinutesLeft(token)
                BackendReply.result(jsonOf("verify" to (minutes != null).toString(), "remain_minutes" to (minutes ?: 0)))
            }
        }
    }
}
