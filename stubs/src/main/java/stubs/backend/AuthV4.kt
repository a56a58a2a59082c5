package stubs.backend

import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stands in for the backend side of the SDK's sign-in: device provisioning (`provision/integration`,
 * `get_agreement`, `download`, `add_set_info`, `notice_popup_settle_bill`, `get_maintenance`,
 * `get_blocked_country`, `agreement_determine_base_player`), the AuthV4 sign-in routes (`authv4/idp`,
 * `signin`, `signin_player`, `oauth_token`, `signout`, `blacklist`) and `profile/get_player`.
 * Devices, sessions and sign-in codes live here; the players and their access/refresh tokens in [Players].
 */
class AuthV4Store {
    private val nextDid = AtomicLong(70_000_001)
    /** The devices issued (did, numeric), with the android_id they were issued to. */
    val devices = ConcurrentHashMap<String, String>()
    /** The idp ids offered for sign-in. */
    val idps: MutableList<String> = CopyOnWriteArrayList(listOf("GUEST"))
    /** The agreements get_agreement answers, each as the SDK reads them (show, url, type, version, ...). */
    val agreements: MutableList<JSONObject> = CopyOnWriteArrayList()
    /** Blocked players and the notice shown to them. */
    val blocked = ConcurrentHashMap<Long, String>()
    /** Player token (the `Authorization` header) → player id; a sign-out ends it. */
    val sessions = ConcurrentHashMap<String, Long>()
    /** The guest player of each did. */
    val guests = ConcurrentHashMap<String, Long>()
    /** One-time authorization code → (player id, PKCE code challenge, client id). */
    internal val codes = ConcurrentHashMap<String, Triple<Long, String, String>>()

    internal fun did(requested: String?, androidId: String): String =
        requested?.takeIf { devices.containsKey(it) } ?: nextDid.getAndIncrement().toString().also { devices[it] = androidId }

    internal fun code(playerId: Long, challenge: String, clientId: String): String =
        UUID.randomUUID().toString().also { codes[it] = Triple(playerId, challenge, clientId) }
}

private const val INVALID_SESSION = 7001

private fun s256(verifier: String) = Base64.getUrlEncoder().withoutPadding()
    .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

internal fun BackendServer.authV4Routes() {
    /** The app of the request, or null when appid is missing. */
    fun app(req: BackendRequest) = req.json.optString("appid").takeIf { it.isNotBlank() }?.let { apps.of(it) }
    fun missing(name: String) = BackendReply.result(null, 100, "$name is required")
    fun success(data: JSONArray) = BackendReply.json(jsonOf("result_code" to 0, "result_msg" to "success", "data" to data))
    /** A blocked player's answer: a sign-in fails (2001); the blacklist check succeeds and carries the notice. */
    fun blocked(notice: String, code: Int = 2001) = BackendReply.json(jsonOf("result_code" to code, "result_msg" to "blocked player",
        "block" to jsonOf("title" to "Blocked", "message" to notice, "button" to "OK", "action" to 2)))
    fun knownDid(req: BackendRequest) = req.json.opt("did")?.toString()?.takeIf { auth.devices.containsKey(it) }

    /** The signed-in player of a request carrying `player_id` and its player token in `Authorization`. */
    fun session(req: BackendRequest): Player? {
        val id = auth.sessions[req.header("Authorization") ?: return null] ?: return null
        return players[id]?.takeIf { req.json.optLong("player_id") == id }
    }

    fun agreementData(app: Apps.App) = jsonOf(
        "hive_country" to "", "agreement" to JSONArray(auth.agreements.map { JSONObject(it.toString()) }),
        "maintenance" to app.maintenanceJson())

    /** Signs [player] in: a player token (`Authorization`) and a code for oauth_token. */
    fun signedIn(req: BackendRequest, app: Apps.App, player: Player, data: Any): BackendReply {
        auth.blocked[player.playerId]?.let { notice ->
            return blocked(notice)
        }
        val challenge = req.json.optString("code_challenge")
        if (challenge.isBlank() || req.json.optString("code_challenge_method") != "S256") return missing("code_challenge (S256)")
        if (req.json.optString("client_id") != app.clientId) return BackendReply.result(null, 101, "unknown client_id")
        val token = req.header("Authorization")?.takeIf { auth.sessions[it] == player.playerId }
            ?: UUID.randomUUID().toString().also { auth.sessions[it] = player.playerId }
        return BackendReply(200, jsonOf("result_code" to 0, "result_msg" to "success", "data" to data,
            "authorization_code" to auth.code(player.playerId, challenge, app.clientId)).toString(),
            headers = mapOf("Authorization" to token))
    }

    route("provision/integration") { req ->
        app(req) ?: return@route missing("appid")
        val did = auth.did(req.json.opt("did")?.toString(), req.json.optString("android_id"))
        BackendReply.result(jsonOf("did" to did))
    }
    route("provision/get_agreement") { req ->
        val app = app(req) ?: return@route missing("appid")
        BackendReply.result(agreementData(app))
    }
    route("provision/agreement_determine_base_player") { req ->
        val app = app(req) ?: return@route missing("appid")
        session(req) ?: return@route BackendReply.result(null, INVALID_SESSION, "invalid session")
        BackendReply.result(agreementData(app))
    }
    for (name in listOf("provision/download", "provision/notice_popup_settle_bill")) route(name) { req ->
        app(req) ?: return@route missing("appid")
        BackendReply.result(null)
    }
    route("provision/add_set_info") { req ->
        app(req) ?: return@route missing("appid")
        knownDid(req) ?: return@route missing("did")
        players[req.json.optLong("player_id")] ?: return@route BackendReply.result(null, INVALID_SESSION, "unknown player")
        BackendReply.result(null)
    }
    for (name in listOf("provision/get_maintenance", "provision/get_blocked_country")) route(name) { req ->
        val app = app(req) ?: return@route missing("appid")
        BackendReply.result(jsonOf("maintenance" to app.maintenanceJson()))
    }

    route("authv4/idp") { req ->
        app(req) ?: return@route missing("appid")
        success(JSONArray(auth.idps.map { jsonOf("idp_id" to it) }))
    }
    route("authv4/signin") { req ->
        val app = app(req) ?: return@route missing("appid")
        val did = knownDid(req) ?: return@route missing("did")
        app.recaptchaSiteKey?.let { key ->
            // The token of the reCAPTCHA client for the login action: "login.<hex HMAC-SHA256(site key, "login")>".
            val mac = javax.crypto.Mac.getInstance("HmacSHA256").apply { init(javax.crypto.spec.SecretKeySpec(key.toByteArray(), "HmacSHA256")) }
            val expected = "login." + mac.doFinal("login".toByteArray()).joinToString("") { "%02x".format(it) }
            if (req.json.optString("recaptcha_token") != expected) return@route BackendReply.result(null, 2400, "reCAPTCHA check failed")
        }
        val player = players[auth.guests.getOrPut(did) { players.create(did).playerId }]!!
        signedIn(req, app, player, jsonOf("player_id" to player.playerId))
    }
    route("authv4/signin_player") { req ->
        val app = app(req) ?: return@route missing("appid")
        val player = session(req) ?: return@route BackendReply.result(null, INVALID_SESSION, "invalid session")
        val links = JSONArray().put(jsonOf("player_id" to player.playerId, "idp_id" to "GUEST", "idp_user_id" to player.did))
        signedIn(req, app, player, links)
    }
    route("authv4/oauth_token") { req ->
        val body = req.json
        val app = app(req) ?: return@route missing("appid")
        if (body.optString("client_id") != app.clientId) return@route BackendReply.result(null, 101, "unknown client_id")
        val player = when (body.optString("grant_type")) {
            "authorization_code" -> auth.codes.remove(body.optString("idp_code"))
                ?.takeIf { (_, challenge, client) -> challenge == s256(body.optString("code_verifier")) && client == app.clientId }
                ?.let { players[it.first] }
            "refresh_token" -> players.byRefreshToken(body.optString("refresh_token"))
            else -> return@route missing("grant_type")
        } ?: return@route BackendReply.result(null, INVALID_SESSION, "invalid grant")
        players.issue(player)
        BackendReply.result(jsonOf("access_token" to player.accessToken, "refresh_token" to player.refreshToken))
    }
    route("authv4/signout") { req ->
        app(req) ?: return@route missing("appid")
        val player = session(req) ?: return@route BackendReply.result(null, INVALID_SESSION, "invalid session")
        auth.sessions.remove(req.header("Authorization"))
        players.issue(player)
        BackendReply.result(null)
    }
    route("authv4/blacklist") { req ->
        app(req) ?: return@route missing("appid")
        val player = session(req) ?: return@route BackendReply.result(null, INVALID_SESSION, "invalid session")
        val notice = auth.blocked[player.playerId] ?: return@route BackendReply.result(null)
        blocked(notice, 0)
    }
    route("profile/get_player") { req ->
        app(req) ?: return@route missing("appid")
        val ids = req.json.optJSONArray("player_id") ?: return@route missing("player_id")
        val data = JSONArray()
        for (i in 0 until ids.length()) players[ids.optLong(i)]?.let {
            data.put(jsonOf("player_id" to it.playerId, "profile_name" to "", "profile_img" to ""))
        }
        success(data)
    }
}
