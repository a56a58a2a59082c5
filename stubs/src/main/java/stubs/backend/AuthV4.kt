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
 * `signin`, `signin_player`, `oauth_token`, `signout`, `blacklist`, `player_delete`), the custom-auth and
 * link routes (`is_gamer_id`, `custom_auth_signin_idp`, `custom_auth_connect`, `disconnect`, `select_idp`,
 * `get_idp_uid`), the pages of the provider choice and of the conflict choice (`view_idp`, `view_select_idp`), `profile/get_player`, `profile/upload` and the pages of the profile (`profile_web/view/<player id>`),
 * the terms (`terms/review`, get_agreement's `review_url`) and the customer center (`customercenter/inquiry`).
 * Devices, sessions, links and sign-in codes live here; the players and their access/refresh tokens in [Players].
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
    /** The custom auth keys the game's own server issued: key → (custom idp id, idp user id). */
    val customAuthKeys = ConcurrentHashMap<String, Pair<String, String>>()
    /** Provider identities (idp id, idp user id) → the player they are linked to. */
    val links = ConcurrentHashMap<Pair<String, String>, Long>()
    /** Profile name and image of each player, as uploaded. */
    val profiles = ConcurrentHashMap<Long, Pair<String, String>>()
    /** Players deleted by player_delete: they sign in no more. */
    val deleted: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    /** One-time authorization code → (player id, PKCE code challenge, client id). */
    internal val codes = ConcurrentHashMap<String, Triple<Long, String, String>>()

    internal fun did(requested: String?, androidId: String): String =
        requested?.takeIf { devices.containsKey(it) } ?: nextDid.getAndIncrement().toString().also { devices[it] = androidId }

    internal fun code(playerId: Long, challenge: String, clientId: String): String =
        UUID.randomUUID().toString().also { codes[it] = Triple(playerId, challenge, clientId) }
}

private const val INVALID_SESSION = 7001

private fun html(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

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
        "hive_country" to "", "review_url" to "$baseUrl/terms/review", "agreement" to JSONArray(auth.agreements.map { JSONObject(it.toString()) }),
        "maintenance" to app.maintenanceJson())

    /** The identities linked to [playerId], as `list` items. */
    fun linksOf(playerId: Long) = JSONArray(auth.links.filterValues { it == playerId }.keys
        .map { (idp, user) -> jsonOf("idp_id" to idp, "idp_user_id" to user) })

    /** The custom provider identity of the request's `custom_auth_key`, or null when the key was never issued. */
    fun customIdentity(req: BackendRequest) = auth.customAuthKeys[req.json.optString("custom_auth_key")]
    fun unknownKey() = BackendReply.result(null, 2401, "invalid custom_auth_key")
    fun invalidSession() = BackendReply.result(null, INVALID_SESSION, "invalid session")

    /** Signs [player] in: a player token (`Authorization`) and a code for oauth_token. */
    fun signedIn(req: BackendRequest, app: Apps.App, player: Player, data: Any, list: JSONArray? = null, code: Int = 0): BackendReply {
        auth.blocked[player.playerId]?.let { notice ->
            return blocked(notice)
        }
        val challenge = req.json.optString("code_challenge")
        if (challenge.isBlank() || req.json.optString("code_challenge_method") != "S256") return missing("code_challenge (S256)")
        if (req.json.optString("client_id") != app.clientId) return BackendReply.result(null, 101, "unknown client_id")
        val token = req.header("Authorization")?.takeIf { auth.sessions[it] == player.playerId }
            ?: UUID.randomUUID().toString().also { auth.sessions[it] = player.playerId }
        return BackendReply(200, jsonOf("result_code" to code, "result_msg" to "success", "data" to data, "list" to list,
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
        val player = session(req)?.takeIf { it.playerId !in auth.deleted } ?: return@route invalidSession()
        // The player's own links, and a GUEST link only where the player is a device's guest.
        val own = auth.links.filterValues { it == player.playerId }.keys + auth.guests.filterValues { it == player.playerId }.keys.map { "GUEST" to it }
        val links = JSONArray(own.map { (idp, user) -> jsonOf("player_id" to player.playerId, "idp_id" to idp, "idp_user_id" to user) })
        // A player owing refunded purchases signs in as a refund user (2300), who is shown the repayment screen.
        val code = if (iap.owing(app.appid, player.playerId.toString()).isEmpty()) 0 else 2300
        signedIn(req, app, player, links, code = code)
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
    route("authv4/player_delete") { req ->
        app(req) ?: return@route missing("appid")
        val player = session(req) ?: return@route invalidSession()
        // The session stays for the sign-out that follows; the player signs in no more.
        auth.deleted += player.playerId
        auth.links.values.removeIf { it == player.playerId }
        auth.guests.values.removeIf { it == player.playerId }
        BackendReply.result(null)
    }
    route("authv4/is_gamer_id") { req ->
        app(req) ?: return@route missing("appid")
        // No player here holds a gamer ID: a success code without the gamer-ID page.
        BackendReply.result(null, 9001, "not a gamer id")
    }
    route("authv4/custom_auth_signin_idp") { req ->
        val app = app(req) ?: return@route missing("appid")
        val did = knownDid(req) ?: return@route missing("did")
        val identity = customIdentity(req) ?: return@route unknownKey()
        val player = players[auth.links.getOrPut(identity) { players.create(did).playerId }]!!
        if (player.playerId in auth.deleted) return@route invalidSession()
        signedIn(req, app, player, jsonOf("player_id" to player.playerId, "idp_id" to identity.first, "idp_user_id" to identity.second),
            linksOf(player.playerId))
    }
    route("authv4/custom_auth_connect") { req ->
        app(req) ?: return@route missing("appid")
        val player = session(req) ?: return@route invalidSession()
        val identity = customIdentity(req) ?: return@route unknownKey()
        val owner = auth.links.putIfAbsent(identity, player.playerId) ?: player.playerId
        val data = jsonOf("idp_id" to identity.first, "idp_user_id" to identity.second)
        if (owner == player.playerId) return@route BackendReply.result(data)
        BackendReply.result(data.put("player_id", owner).put("custom_auth_key", req.json.optString("custom_auth_key")),
            1002, "the identity belongs to another player")
    }
    route("authv4/disconnect") { req ->
        app(req) ?: return@route missing("appid")
        val player = session(req) ?: return@route invalidSession()
        val identity = req.json.optString("idp_id") to req.json.optString("idp_user_id")
        if (!auth.links.remove(identity, player.playerId)) return@route BackendReply.result(null, 100, "not linked to the player")
        BackendReply.result(null)
    }
    route("authv4/select_idp") { req ->
        app(req) ?: return@route missing("appid")
        val player = session(req) ?: return@route invalidSession()
        val other = req.json.optJSONObject("player") ?: return@route missing("player")
        val identity = other.optString("idp_id") to other.optString("idp_user_id")
        // The identity moves from the conflicting player to the signed-in one.
        if (!auth.links.replace(identity, other.optLong("player_id"), player.playerId)) {
            return@route BackendReply.result(null, 100, "not linked to that player")
        }
        BackendReply.result(null)
    }
    route("authv4/get_idp_uid") { req ->
        app(req) ?: return@route missing("appid")
        session(req) ?: return@route invalidSession()
        val idp = req.json.optString("idp_id")
        val data = JSONArray()
        req.json.optString("idp_user_id").split(',').filter { it.isNotBlank() }.forEach { user ->
            auth.links[idp to user]?.let { data.put(jsonOf("idp_user_id" to user, "player_id" to it)) }
        }
        success(data)
    }
    route("profile/upload") { req ->
        app(req) ?: return@route missing("appid")
        val player = session(req) ?: return@route invalidSession()
        val (name, img) = auth.profiles[player.playerId] ?: ("" to "")
        auth.profiles[player.playerId] = req.json.optString("profile_name").ifBlank { name } to
            req.json.optString("profile_img").ifBlank { img }
        BackendReply.result(null)
    }
    route("profile_web/view") { req ->
        // Posted by the SDK's web view with the viewer's player id and token; the page ends with hive://close.
        val viewer = req.json.optLong("player_id")
        if (auth.sessions[req.json.optString("authorization")] != viewer) return@route BackendReply(401, "invalid session", "text/plain; charset=utf-8")
        val player = players[req.path.substringAfterLast('/').toLongOrNull() ?: 0] ?: return@route BackendReply(404, "no player", "text/plain; charset=utf-8")
        val (name, img) = auth.profiles[player.playerId] ?: ("" to "")
        BackendReply.html("<html><body><img src=\"${html(img)}\"><h1>${html(name)}</h1><p>${player.playerId}</p>" +
            "<a href=\"hive://close\">Close</a></body></html>")
    }
    route("authv4/view_idp") { req ->
        // The provider choice of showSignIn: one link per offered idp, ended by hive://signin.
        app(req) ?: return@route missing("appid")
        val items = auth.idps.joinToString("") { "<li><a href=\"hive://signin?idp=${html(it)}\">${html(it)}</a></li>" }
        BackendReply.html("<html><body><h1>Sign in</h1><ul>$items</ul></body></html>")
    }
    route("authv4/view_select_idp") { req ->
        // The conflict choice of showConflictSelection: each posted player with its game data and its linked
        // identities, chosen with hive://selectidp?action=success&playerid=..., or cancelled.
        app(req) ?: return@route missing("appid")
        val data = req.json.optJSONArray("data") ?: return@route missing("data")
        val items = (0 until data.length()).joinToString("") { i ->
            val item = data.getJSONObject(i)
            val id = item.optLong("player_id")
            val links = auth.links.filterValues { it == id }.keys.joinToString(", ") { (idp, user) -> "$idp:$user" }
            val game = item.keys().asSequence().filter { it != "player_id" }.joinToString(", ") { "$it=${item.opt(it)}" }
            "<li><p>$id</p><p>${html(links)}</p><p>${html(game)}</p>" +
                "<a href=\"hive://selectidp?action=success&amp;playerid=$id\">Play as $id</a></li>"
        }
        BackendReply.html("<html><body><h1>${html(req.json.optString("view_id"))}</h1><ul>$items</ul>" +
            "<a href=\"hive://selectidp?action=cancel\">Cancel</a></body></html>")
    }
    route("terms/review") {
        val items = auth.agreements.joinToString("") { "<li><a href=\"${html(it.optString("url"))}\">${html(it.optString("type"))}</a></li>" }
        BackendReply.html("<html><body><h1>Terms</h1><ul>$items</ul></body></html>")
    }
    route("customercenter/inquiry") { req ->
        // Posted by the SDK's web view with the player (vid) and which page to open; the chatbot's with its
        // "chatbot" block (a JSON text: action click_chatbot and the game's param).
        val player = req.json.optString("vid").toLongOrNull()?.let { players[it] }
        val chatbot = req.json.optString("chatbot").takeIf { it.isNotBlank() }?.let { JSONObject(it) }?.takeIf { it.optString("action") == "click_chatbot" }
        val page = if (chatbot != null) "Chatbot" else if (req.json.optString("anchor") == "INQUIRIES") "My inquiries" else "Inquiry"
        val param = chatbot?.optJSONObject("param")?.let { p -> "<p>" + html(p.keys().asSequence().joinToString(", ") { "$it=${p.opt(it)}" }) + "</p>" }
        BackendReply.html("<html><body><h1>$page</h1><p>${player?.playerId ?: "guest visitor"}</p>${param ?: ""}</body></html>")
    }
    route("profile/get_player") { req ->
        app(req) ?: return@route missing("appid")
        val ids = req.json.optJSONArray("player_id") ?: return@route missing("player_id")
        val data = JSONArray()
        for (i in 0 until ids.length()) players[ids.optLong(i)]?.let {
            val (name, img) = auth.profiles[it.playerId] ?: ("" to "")
            data.put(jsonOf("player_id" to it.playerId, "profile_name" to name, "profile_img" to img))
        }
        success(data)
    }
}
