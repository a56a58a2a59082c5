package stubs.backend

import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stands in for the v1 sign-in and social servers: the login center (guest and account sign-in,
 * code exchange, logout, uid/vid lookups), the active-user APIs (terms, notice, device id, session
 * logs), the social/friend APIs and the social web login/logout pages, all answering from [AuthSocialStore].
 *
 * Login-center bodies travel in their own envelope (no ISCRYPT): headers `Timestamp` (unix seconds)
 * and `Hash` (hex SHA-1 of the plain body); the body is Base64 of AES-128/CBC/PKCS5Padding, key and
 * IV = the first 16 characters of the hex SHA-1 of the Timestamp. Answers are sealed the same way.
 */
class AuthSocialStore {
    class Vid(val vid: String, val did: String, uid: String?) {
        /** The account on this vid; none for a guest. */
        @Volatile var uid = uid
        @Volatile var sessionKey = UUID.randomUUID().toString()
    }

    class User(val uid: String, val id: String) {
        @Volatile var name = id
        @Volatile var comment = ""
        val friends: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val inbox: MutableList<JSONObject> = java.util.concurrent.CopyOnWriteArrayList()
    }

    private class Code(val vid: String, val challenge: String)

    val vids = ConcurrentHashMap<String, Vid>()
    val users = ConcurrentHashMap<String, User>()
    private val codes = ConcurrentHashMap<String, Code>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val refresh = ConcurrentHashMap<String, String>()
    /** did -> the vid last signed in on that device. */
    val lastVid = ConcurrentHashMap<String, String>()
    /** did -> the terms version accepted there. */
    val agreed = ConcurrentHashMap<String, Int>()
    /** Web login tickets: ticket -> uid, given by the login page and taken by the login center. */
    private val tickets = ConcurrentHashMap<String, String>()

    /** The current terms version (0: none published); a device that accepted an older one is shown the terms. */
    @Volatile var termsVersion = 0
    /** Devices (did) the operator blocked; their sign-ins answer errno 2000 with the block notice. */
    val blocked: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Registers a social account [id] (its uid is returned); the login page signs it in. */
    fun addUser(id: String): String = users.values.firstOrNull { it.id == id }?.uid
        ?: (users.size + 50_001).toString().also { users[it] = User(it, id) }

    fun befriend(a: String, b: String) { users[a]!!.friends += b; users[b]!!.friends += a }

    /** The vid of account [uid], made as its first sign-in on another device would. */
    fun accountVid(uid: String) = vids.values.firstOrNull { it.uid == uid } ?: newVid("elsewhere", uid)

    internal fun newVid(did: String, uid: String?) = Vid((vids.size + 900_001).toString(), did, uid).also { vids[it.vid] = it }

    internal fun issueCode(vid: String, challenge: String) = UUID.randomUUID().toString().also { codes[it] = Code(vid, challenge) }

    internal fun exchange(code: String, verifier: String): Pair<String, String>? {
        val c = codes.remove(code) ?: return null
        val hash = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        if (Base64.getUrlEncoder().withoutPadding().encodeToString(hash) != c.challenge) return null
        return issueTokens(c.vid)
    }

    internal fun issueTokens(vid: String): Pair<String, String> {
        val access = UUID.randomUUID().toString()
        val ref = UUID.randomUUID().toString()
        tokens[access] = vid
        refresh[ref] = vid
        return access to ref
    }

    internal fun refreshTokens(token: String) = refresh.remove(token)?.let { issueTokens(it) }

    internal fun ticket(uid: String) = UUID.randomUUID().toString().also { tickets[it] = uid }

    internal fun takeTicket(uid: String, ticket: String) = tickets[ticket] == uid && tickets.remove(ticket) != null

    internal fun holdsTicket(uid: String, ticket: String) = tickets[ticket] == uid

    /** The vid whose session [vid]/[sessionKey] names, when it holds. */
    internal fun session(vid: String, sessionKey: String) = vids[vid]?.takeIf { it.sessionKey == sessionKey }

    /** The social user behind an access token (from the social or the login-center exchange). */
    internal fun userOf(req: BackendRequest): User? = tokens[req.header("X-Access-Token")]
        ?.let { if (it.startsWith("uid:")) it.removePrefix("uid:") else vids[it]?.uid }?.let { users[it] }
}

private fun sha1Hex(data: ByteArray) = MessageDigest.getInstance("SHA-1").digest(data).joinToString("") { "%02x".format(it) }

private fun loginCenterCipher(mode: Int, timestamp: String): Cipher {
    val key = sha1Hex(timestamp.toByteArray()).substring(0, 16).toByteArray()
    return Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(key)) }
}

/** A login-center route: opens the request's envelope, runs [handler] and seals its answer. */
private fun BackendServer.loginCenter(name: String, handler: (JSONObject) -> JSONObject) = route("logincenter/$name") { req ->
    val timestamp = req.header("Timestamp") ?: throw Envelope.Invalid("Timestamp header is required")
    val plain = try {
        loginCenterCipher(Cipher.DECRYPT_MODE, timestamp).doFinal(Base64.getMimeDecoder().decode(req.raw))
    } catch (e: Exception) {
        throw Envelope.Invalid("body does not decrypt: $e")
    }
    if (!sha1Hex(plain).equals(req.header("Hash"), ignoreCase = true)) throw Envelope.Invalid("Hash does not match the body")
    val answer = handler(JSONObject(String(plain))).toString().toByteArray()
    val now = (System.currentTimeMillis() / 1000).toString()
    val sealed = Base64.getEncoder().encodeToString(loginCenterCipher(Cipher.ENCRYPT_MODE, now).doFinal(answer))
    BackendReply(200, sealed, "text/plain; charset=utf-8", mapOf("Timestamp" to now, "Hash" to sha1Hex(answer)))
}

private fun errno(code: Int, error: String = if (code == 0) "success" else "failure") = jsonOf("errno" to code, "error" to error)

private fun blocked() = errno(2000, "blocked").put("block", jsonOf("title" to "Blocked", "message" to "This device is blocked.",
    "html_message" to "", "button" to "OK", "action" to 2, "customerButton" to "", "customerLink" to ""))

private fun social(code: Int = 0, msg: String = if (code == 0) "success" else "failure") = jsonOf("error_code" to code, "error_msg" to msg)

private fun AuthSocialStore.User.profile() = jsonOf("uid" to uid, "id" to id, "name" to name, "comment" to comment, "is_hive" to true)

internal fun BackendServer.authSocialRoutes() {
    val s = authSocial

    // --- login center ---
    loginCenter("guest_login") { b ->
        val did = b.optString("did")
        if (did in s.blocked) return@loginCenter blocked()
        val known = b.optString("vid").takeIf { it.isNotEmpty() }
        val vid = if (known != null) s.session(known, b.optString("sessionkey")) ?: return@loginCenter errno(10, "invalid session")
                  else s.newVid(did, null)
        s.lastVid[did] = vid.vid
        errno(0).put("guest_vid", vid.vid).put("guest_sessionkey", vid.sessionKey)
            .put("authorization_code", s.issueCode(vid.vid, b.optString("code_challenge")))
    }
    loginCenter("login") { b ->
        val did = b.optString("did")
        if (did in s.blocked) return@loginCenter blocked()
        val uid = b.optString("uid")
        if (!s.holdsTicket(uid, b.optString("token"))) return@loginCenter errno(103, "invalid account token")
        val known = s.vids.values.firstOrNull { it.uid == uid }
        // A guest meeting an account that has its own vid chooses between them (the select page, then update).
        val guest = s.session(b.optString("vid"), b.optString("sessionkey"))?.takeIf { it.uid == null }
        if (guest != null && known != null) {
            return@loginCenter errno(0).put("account_vid", known.vid).put("account_sessionkey", "").put("url", "$baseUrl/logincenter/select")
        }
        s.takeTicket(uid, b.optString("token"))
        val vid = known ?: s.newVid(did, uid)
        s.lastVid[did] = vid.vid
        errno(0).put("account_vid", vid.vid).put("account_sessionkey", vid.sessionKey)
            .put("authorization_code", s.issueCode(vid.vid, b.optString("code_challenge")))
    }
    loginCenter("oauth_token") { b ->
        val pair = if (b.optString("grant_type") == "refresh_token") s.refreshTokens(b.optString("refresh_token"))
                   else s.exchange(b.optString("authorization_code"), b.optString("code_verifier"))
        pair?.let { errno(0).put("access_token", it.first).put("refresh_token", it.second) } ?: errno(10, "invalid grant")
    }
    loginCenter("update") { b ->
        val guest = s.session(b.optString("vid"), b.optString("sessionkey")) ?: return@loginCenter errno(10, "invalid session")
        val uid = b.optString("uid")
        if (!s.takeTicket(uid, b.optString("token"))) return@loginCenter errno(103, "invalid account token")
        val known = s.vids.values.firstOrNull { it.uid == uid }
        val chosen = s.vids[b.optString("update_vid")]?.takeIf { it == guest || it == known } ?: return@loginCenter errno(104, "not a vid to choose")
        // Choosing the guest moves the account onto it.
        if (chosen == guest) { known?.uid = null; guest.uid = uid }
        s.lastVid[guest.did] = chosen.vid
        errno(0).put("account_vid", chosen.vid).put("account_sessionkey", chosen.sessionKey)
            .put("authorization_code", s.issueCode(chosen.vid, b.optString("code_challenge")))
    }
    val endSession = { b: JSONObject ->
        s.session(b.optString("vid"), b.optString("sessionkey"))?.let { it.sessionKey = UUID.randomUUID().toString(); errno(0) }
            ?: errno(10, "invalid session")
    }
    loginCenter("logout", endSession)
    loginCenter("sign_out") { b -> endSession(b).also { if (it.getInt("errno") == 0) s.lastVid.remove(b.optString("did")) } }
    loginCenter("pre_login") { b ->
        val vid = s.lastVid[b.optString("did")]?.let { s.vids[it] }
        errno(0).put("vid", vid?.vid ?: "").put("uid", vid?.uid ?: "").put("platform", if (vid?.uid != null) "hub" else "guest")
    }
    loginCenter("get_uid") { b ->
        if (s.vids[b.optString("vid")]?.sessionKey != b.optString("sessionkey")) return@loginCenter errno(10, "invalid session")
        val list = b.optJSONArray("vid_list") ?: JSONArray()
        errno(0).put("uid_list", JSONArray((0 until list.length()).map { s.vids[list.getString(it)]?.uid ?: "" }))
    }
    loginCenter("get_vid") { b ->
        if (s.vids[b.optString("vid")]?.sessionKey != b.optString("sessionkey")) return@loginCenter errno(10, "invalid session")
        val list = b.optJSONArray("uid_list") ?: JSONArray()
        errno(0).put("vid_list", JSONArray((0 until list.length()).map { i -> s.vids.values.firstOrNull { it.uid == list.getString(i) }?.vid ?: "" }))
    }

    // --- active user ---
    route("activeuser/get_whitelist_domain") { BackendReply.json(errno(0)) }
    route("activeuser/referrer") { BackendReply.json(errno(0)) }
    route("activeuser/get_agreement") { req ->
        val show = if ((s.agreed[req.json.optString("did")] ?: 0) < s.termsVersion) 1 else 0
        BackendReply.json(errno(0).put("agreement_show", show).put("agreement_version", s.termsVersion)
            .put("agreement_url", "$baseUrl/activeuser/terms").put("agreement_review_url", "$baseUrl/activeuser/terms").put("type_terms", true))
    }
    route("activeuser/agreement") { req ->
        val did = req.json.optString("did")
        if (did.isNotEmpty()) s.agreed[did] = s.termsVersion
        BackendReply.json(errno(0))
    }
    route("activeuser/get_notice") { req ->
        val m = apps.of(req.json.optString("appid")).maintenance?.takeIf { java.time.Instant.now().isBefore(it.end) }
        BackendReply.json(if (m == null) errno(0).put("notice_show", 0) else errno(0).put("notice_show", 1).put("notice_action", m.action)
            .put("notice_title", m.title).put("notice_message", m.message).put("notice_button", "OK").put("notice_url", m.url)
            .put("remaining_time", m.end.epochSecond - System.currentTimeMillis() / 1000))
    }
    val device = { req: BackendRequest ->
        val did = req.json.optString("did").ifEmpty { UUID.randomUUID().toString() }
        BackendReply.json(errno(0).put("did", did).put("session_max_num", 10).put("session_max_time", 600))
    }
    route("activeuser/download", device)
    route("activeuser/update_did", device)
    route("activeuser/session_log") { BackendReply.json(errno(0).put("session_max_num", 10).put("session_max_time", 600)) }

    // --- social web pages: the page's links are what its buttons would open ---
    route("socialweb/auth") { req ->
        val challenge = req.json.optString("code_challenge")
        BackendReply.html("<html><body>" + s.users.values.joinToString("") { u ->
            "<a id=\"${u.id}\" href=\"c2shub://login?error_code=0&uid=${u.uid}&sessionkey=${s.ticket(u.uid)}" +
                "&peppermint=${URLEncoder.encode(u.id, "UTF-8")}&authorization_code=${s.issueCode("uid:${u.uid}", challenge)}\">${u.id}</a>"
        } + "<a id=\"close\" href=\"c2shub://close\">Close</a></body></html>")
    }
    // The other social pages (home, game, profile, messages, and sub-paths the game names) show who views
    // them and, on a ".../view/<uid>" page, that user; their close link ends the dialog.
    val page = { req: BackendRequest ->
        val viewer = s.vids[req.json.optString("vid")]?.uid?.let { s.users[it] }
        val shown = req.path.substringAfter("/view/", "").let { s.users[it] }
        BackendReply.html("<html><body><p id=\"viewer\">${viewer?.name ?: "guest"}</p><p id=\"page\">${req.path}</p>" +
            (shown?.let { "<p id=\"user\">${it.name}</p>" } ?: "") + "<a id=\"close\" href=\"c2shub://close\">Close</a></body></html>")
    }
    route("socialweb", page)
    route("socialfriendweb", page)
    route("socialweb/auth/logout_proc") { BackendReply.html("<html><body><a id=\"logout\" href=\"c2shub://logout\">Done</a></body></html>") }

    // --- social APIs: the caller is the holder of the access token ---
    val api = { path: String, handler: (AuthSocialStore.User, JSONObject) -> JSONObject ->
        route(path) { req -> BackendReply.json(s.userOf(req)?.let { handler(it, req.json) } ?: social(1101, "invalid token")) }
    }
    for (me in listOf("socialapi/user/me", "socialapi/v2/user/me")) {
        api(me) { u, _ -> social().put("uid", u.uid).put("id", u.id).put("name", u.name).put("comment", u.comment) }
    }
    api("socialapi/user/modify_info") { u, b -> u.comment = b.optString("comment"); social() }
    for (users in listOf("socialapi/users", "socialapi/users/info")) {
        api(users) { _, b ->
            val list = b.optJSONArray("uid_list") ?: JSONArray()
            social().put("users", JSONArray((0 until list.length()).mapNotNull { s.users[list.getString(it)]?.profile() }))
        }
    }
    api("socialapi/profile/get_user") { _, b ->
        val ids = b.optJSONArray("user_id") ?: JSONArray().put(b.optString("user_id"))
        social().put("data_list", JSONArray((0 until ids.length()).mapNotNull { s.users[ids.getString(it)] }.map {
            jsonOf("user_id" to it.uid, "profile_name" to it.name, "profile_img" to "")
        }))
    }
    // In-game friends are those with an account (a vid) here; the others are out of the game.
    val friends = { u: AuthSocialStore.User, inGame: Boolean? -> social().put("friends", JSONArray(u.friends
        .filter { f -> inGame == null || inGame == s.vids.values.any { it.uid == f } }.mapNotNull { s.users[it]?.profile() })) }
    for ((path, inGame) in listOf("friends" to null, "friends/game" to true, "friends/other" to false)) {
        api("socialfriendapi/$path") { u, _ -> friends(u, inGame) }
        api("socialfriendapi/v2/$path") { u, _ -> friends(u, inGame) }
    }
    api("socialfriendapi/friends/invite") { u, _ ->
        social().put("messages", JSONArray(u.inbox.filter { it.optInt("invite") == 1 }))
    }
    api("socialfriendapi/message/write") { u, b ->
        val to = b.optString("uid").split(',').filter { it.isNotBlank() }
        if (to.any { s.users[it] == null }) return@api social(1201, "unknown receiver")
        val invite = if (b.optBoolean("invite")) 1 else 0
        to.forEach { s.users[it]!!.inbox += jsonOf("from" to u.uid, "text" to b.optString("text"), "invite" to invite) }
        social().put("content", jsonOf("uid" to to.joinToString(","), "push_result" to 0, "invite_result" to 0))
    }
    api("socialfriendapi/message/noticount") { u, _ -> social().put("message_count", u.inbox.size) }
    route("socialapi/oauth/token") { req ->
        val b = req.json
        val pair = if (b.optString("grant_type") == "refresh_token") s.refreshTokens(b.optString("code"))
                   else s.exchange(b.optString("code"), b.optString("code_verifier"))
        BackendReply.json(pair?.let { social().put("access_token", it.first).put("refresh_token", it.second) } ?: social(1300, "invalid grant"))
    }
}
