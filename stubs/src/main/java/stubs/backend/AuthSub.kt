package stubs.backend

import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray

/**
 * Device management: a player subscribes with a phone number proved by an SMS code, then keeps a
 * list of registered devices. Codes are "texted" into [sms]; the user's phone is [lastCode].
 */
class DeviceManagementStore {
    class Device(val seq: Int, val key: String, val os: String, val model: String, @Volatile var name: String, val added: Instant)
    class Subscriber(@Volatile var phoneCode: String, @Volatile var phoneNumber: String) { val devices: MutableList<Device> = CopyOnWriteArrayList() }
    class Sms(val playerId: Long, val phoneCode: String, val phoneNumber: String, val useApi: String, val code: String, val sent: Instant) {
        @Volatile var verified = false
    }

    val subscribers = ConcurrentHashMap<Long, Subscriber>()
    internal val sms = ConcurrentHashMap<String, Sms>()
    internal val nextSeq = AtomicInteger(1)

    /** How long a texted code and its signature hold. */
    @Volatile var smsSeconds = 180L

    /** The code last texted to [phoneNumber], as the user reads it on the phone. */
    fun lastCode(phoneNumber: String): String? = sms.values.filter { it.phoneNumber == phoneNumber }.maxByOrNull { it.sent }?.code

    /** The verified, unexpired SMS of [signature] for [playerId] and [useApi], used up by this call. */
    internal fun take(signature: String, playerId: Long, useApi: String): Sms? = sms[signature]?.takeIf {
        it.verified && it.playerId == playerId && it.useApi == useApi && it.sent.plusSeconds(smsSeconds).isAfter(Instant.now())
    }?.also { sms.remove(signature) }
}

/** Adult confirmation: players of [required] apps must verify once; a verified player has a DI hash. */
class AdultConfirmStore {
    /** App ids whose players must confirm being adults (set as an operator would). */
    val required: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** The DI hash of each verified player (of a v1 account: by its vid). */
    val diHash = ConcurrentHashMap<Long, String>()
    /** The verification forms handed out: form token → (player or v1 vid, the age its app asks for). */
    internal val forms = ConcurrentHashMap<String, Pair<Long, Int>>()
}

/**
 * Sign-in providers: the accounts of the membership pages and which player each provider account
 * (idp id, idp user id) is linked to.
 */
class ProviderStore(
    /** (idp id, idp user id) → the player it is linked to: the sign-in store's links. */
    val links: ConcurrentHashMap<Pair<String, String>, Long>,
) {
    private val nextUid = AtomicLong(50_000_001)
    /** Membership account name → its uid. */
    val members = ConcurrentHashMap<String, String>()
    /** Membership session key (the idp token of a HIVE sign-in) → uid. */
    internal val memberSessions = ConcurrentHashMap<String, String>()

    fun member(name: String): String = members.getOrPut(name) { nextUid.getAndIncrement().toString() }

    /** Whether [token] proves [uid] at [idp]: a HIVE uid by a session key the membership page issued to it, a Google one by Google's token. */
    internal fun verify(idp: String, uid: String, token: String): Boolean = when (idp) {
        "HIVE" -> uid.isNotBlank() && memberSessions[token] == uid
        "GOOGLE", "GOOGLE_PLAY_GAMES" -> GoogleAccounts.verify(token, uid)
        else -> false
    }

    /** The provider accounts linked to [playerId], as `list` entries. */
    internal fun linksOf(playerId: Long) = JSONArray(links.filterValues { it == playerId }.keys.map { (idp, uid) -> jsonOf("idp_id" to idp, "idp_user_id" to uid) })
}

private val ADD_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US).withZone(ZoneOffset.UTC)

internal fun BackendServer.authSubRoutes() {
    val dm = deviceManagement
    // The player the request speaks for: its OAuth token, else its vid / player_id with a session key.
    fun playerOf(req: BackendRequest): Player? = req.player(players) ?: run {
        val body = req.json
        val id = body.optString("vid").ifBlank { body.optString("player_id") }.toLongOrNull() ?: return@run null
        players[id]?.takeIf { body.optString("vid_sessionkey").isNotBlank() || req.header("Authorization") != null }
    }
    fun deviceRoute(name: String, handler: (BackendRequest, Player) -> BackendReply) = route("devicemanagement/$name") { req ->
        playerOf(req)?.let { handler(req, it) } ?: BackendReply.result(null, 3100, "not signed in")
    }
    fun expired() = BackendReply.result(null, 3008, "signature expired or not verified")
    fun addDevice(req: BackendRequest, s: DeviceManagementStore.Subscriber): BackendReply {
        val b = req.json
        val device = s.devices.firstOrNull { it.key == b.optString("device_key") }
            ?: DeviceManagementStore.Device(dm.nextSeq.getAndIncrement(), b.optString("device_key"), b.optString("os"),
                b.optString("device_model"), b.optString("device_name"), Instant.now()).also { s.devices += it }
        return BackendReply.result(jsonOf("seq" to device.seq.toString()))
    }

    deviceRoute("sms_send") { req, p ->
        val b = req.json
        val known = dm.subscribers[p.playerId]
        val code = b.optString("phone_code").ifBlank { known?.phoneCode.orEmpty() }
        val number = b.optString("phone_number").ifBlank { known?.phoneNumber.orEmpty() }
        if (number.isBlank()) return@deviceRoute BackendReply.result(null, 3102, "not subscribed")
        val signature = UUID.randomUUID().toString()
        dm.sms[signature] = DeviceManagementStore.Sms(p.playerId, code, number, b.optString("use_api"), "%06d".format((0..999_999).random()), Instant.now())
        BackendReply.result(jsonOf("signature" to signature))
    }
    deviceRoute("sms_verify") { req, p ->
        val sms = dm.sms[req.json.optString("signature")]?.takeIf { it.playerId == p.playerId && it.sent.plusSeconds(dm.smsSeconds).isAfter(Instant.now()) }
            ?: return@deviceRoute expired()
        if (sms.code != req.json.optString("code")) return@deviceRoute BackendReply.result(null, 3001, "wrong code")
        sms.verified = true
        BackendReply.result(null)
    }
    deviceRoute("device_set_user") { req, p ->
        val sms = dm.take(req.json.optString("signature"), p.playerId, "device/set-user") ?: return@deviceRoute expired()
        addDevice(req, dm.subscribers.getOrPut(p.playerId) { DeviceManagementStore.Subscriber(sms.phoneCode, sms.phoneNumber) })
    }
    deviceRoute("device_modify_user") { req, p ->
        val s = dm.subscribers[p.playerId] ?: return@deviceRoute BackendReply.result(null, 3102, "not subscribed")
        val sms = dm.take(req.json.optString("signature"), p.playerId, "device/modify-user") ?: return@deviceRoute expired()
        s.phoneCode = sms.phoneCode
        s.phoneNumber = sms.phoneNumber
        BackendReply.result(null)
    }
    deviceRoute("device_add") { req, p ->
        val s = dm.subscribers[p.playerId] ?: return@deviceRoute BackendReply.result(null, 3102, "not subscribed")
        dm.take(req.json.optString("signature"), p.playerId, "device/add") ?: return@deviceRoute expired()
        addDevice(req, s)
    }
    deviceRoute("device_get") { _, p ->
        val s = dm.subscribers[p.playerId] ?: return@deviceRoute BackendReply.result(null, 3102, "not subscribed")
        BackendReply.result(jsonOf("phone_code" to s.phoneCode, "phone_number" to s.phoneNumber, "device" to JSONArray(s.devices.map {
            jsonOf("seq" to it.seq.toString(), "os" to it.os, "device_model" to it.model, "device_name" to it.name, "add_date" to ADD_DATE.format(it.added))
        })))
    }
    deviceRoute("device_get_seq") { req, p ->
        dm.subscribers[p.playerId]?.devices?.firstOrNull { it.key == req.json.optString("device_key") }
            ?.let { BackendReply.result(jsonOf("seq" to it.seq.toString())) } ?: BackendReply.result(null, 3103, "device not registered")
    }
    deviceRoute("device_modify") { req, p ->
        dm.subscribers[p.playerId]?.devices?.firstOrNull { it.seq.toString() == req.json.optString("seq") }
            ?.let { it.name = req.json.optString("device_name"); BackendReply.result(null) } ?: BackendReply.result(null, 3103, "device not registered")
    }
    deviceRoute("device_delete") { req, p ->
        val devices = dm.subscribers[p.playerId]?.devices
        if (devices?.removeIf { it.seq.toString() == req.json.optString("seq") } == true) BackendReply.result(null)
        else BackendReply.result(null, 3103, "device not registered")
    }
    deviceRoute("device_delete_user") { req, p ->
        dm.take(req.json.optString("signature"), p.playerId, "device/delete-user") ?: return@deviceRoute expired()
        if (dm.subscribers.remove(p.playerId) == null) BackendReply.result(null, 3102, "not subscribed") else BackendReply.result(null)
    }

    // An AuthV4 player, else a v1 account by its vid session (v1 vids are numbered apart from player ids).
    fun adultOf(req: BackendRequest) =
        playerOf(req)?.playerId ?: authSocial.session(req.json.optString("vid"), req.json.optString("vid_sessionkey"))?.vid?.toLongOrNull()
    route("adultconfirm/adult_check") { req ->
        val id = adultOf(req) ?: return@route BackendReply.result(null, 3100, "not signed in")
        val must = req.json.optString("appid") in adultConfirm.required && !adultConfirm.diHash.containsKey(id)
        BackendReply.json(jsonOf("result_code" to 0, "result_msg" to "success", "adult_confirm_result" to if (must) "Y" else "N",
            "adult_confirm_result_msg" to if (must) "verification required" else "verified or not required",
            "auth_url" to if (must) "$baseUrl/adultconfirm/verify" else null))
    }
    // The identity verification service's page (adult_check's auth_url): the SDK posts the account; the form asks
    // for the person, whose DI hash is recorded for the account when old enough for the app. The answer ends
    // through c2s://adultAuthResult: result Y / result_code 0 with the phone and birth date, or 2000008 under age.
    route("adultconfirm/verify") { req ->
        val token = req.query["token"] ?: run {
            val id = adultOf(req) ?: return@route BackendReply(401, "not signed in", "text/plain; charset=utf-8")
            val form = UUID.randomUUID().toString().also { adultConfirm.forms[it] = id to apps.of(req.json.optString("appid")).adultAge }
            return@route BackendReply.html("<html><body><form action=\"/adultconfirm/verify\" method=\"get\">" +
                "<input type=\"hidden\" name=\"token\" value=\"$form\"><input name=\"name\"><input name=\"birth\" placeholder=\"yyyyMMdd\">" +
                "<input name=\"phone_code\"><input name=\"phone_number\"><button>Verify</button></form></body></html>")
        }
        val (id, age) = adultConfirm.forms.remove(token) ?: return@route BackendReply(404, "no such form", "text/plain; charset=utf-8")
        val q = { key: String -> req.query[key].orEmpty() }
        val born = runCatching { LocalDate.parse(q("birth"), DateTimeFormatter.BASIC_ISO_DATE) }.getOrNull()
            ?: return@route BackendReply(400, "invalid birth date", "text/plain; charset=utf-8")
        val link = if (Period.between(born, LocalDate.now(ZoneOffset.UTC)).years < age) {
            "c2s://adultAuthResult?result=N&result_code=2000008&result_msg=under%20age"
        } else {
            val person = "${q("name")}|${q("birth")}|${q("phone_code")}${q("phone_number")}"
            adultConfirm.diHash[id] = MessageDigest.getInstance("SHA-256").digest(person.toByteArray()).joinToString("") { "%02x".format(it) }
            "c2s://adultAuthResult?result=Y&result_code=0&result_msg=verified&phone_code=${URLEncoder.encode(q("phone_code"), "UTF-8")}" +
                "&phone_number=${URLEncoder.encode(q("phone_number"), "UTF-8")}&birymd=${q("birth")}"
        }
        BackendReply.html("<html><body onload=\"location.href='$link'\"><a href=\"${link.replace("&", "&amp;")}\">Continue</a></body></html>")
    }
    route("adultconfirm/di_hash") { req ->
        val p = playerOf(req) ?: return@route BackendReply.result(null, 3100, "not signed in")
        adultConfirm.diHash[p.playerId]?.let { BackendReply.json(jsonOf("result_code" to 0, "result_msg" to "success", "di_hash" to it)) }
            ?: BackendReply.result(null, 3200, "identity not verified")
    }
    route("membership/get_session") { req ->
        val b = req.json
        val p = players[b.optString("player_id").toLongOrNull() ?: -1]?.takeIf { it.accessToken == b.optString("player_token") }
            ?: return@route BackendReply.result(null, 3100, "not signed in")
        BackendReply.result(jsonOf("hive_session" to UUID.nameUUIDFromBytes("hive:${p.accessToken}".toByteArray()).toString(),
            "member_session" to UUID.nameUUIDFromBytes("member:${p.accessToken}".toByteArray()).toString()))
    }

    // The membership page: the SDK posts the device's data; the form asks for the account, and its answer
    // finishes through `hive://login` with the account's uid, a session key and a member session.
    route("membership/login") { req ->
        val account = req.query["account"]
        if (account.isNullOrBlank()) return@route BackendReply.html("<html><body><form action=\"/membership/login\" method=\"get\">" +
            "<input type=\"hidden\" name=\"did\" value=\"${req.json.optString("did")}\"><input name=\"account\"><button>Sign in</button></form></body></html>")
        val uid = providers.member(account)
        val session = UUID.randomUUID().toString().also { providers.memberSessions[it] = uid }
        val link = "hive://login?uid=$uid&sessionkey=$session&member=${UUID.randomUUID()}&profile_name=${URLEncoder.encode(account, "UTF-8")}"
        BackendReply.html("<html><body onload=\"location.href='$link'\"><a href=\"$link\">Continue</a></body></html>")
    }
    // A Play Games server auth code exchanged for the player id and a token that proves it.
    route("authv4/auth_idp_token") { req ->
        val uid = GoogleAccounts.exchange(req.json.optString("idp_code")) ?: return@route BackendReply.result(null, 4002, "invalid idp code")
        BackendReply.result(jsonOf("idp_user_id" to uid, "idp_token" to GoogleAccounts.idToken(uid)))
    }
    // A provider account signs in as the player it is linked to, a new player for a new account.
    route("authv4/signin_idp") { req ->
        val b = req.json
        val app = b.optString("appid").takeIf { it.isNotBlank() }?.let { apps.of(it) } ?: return@route BackendReply.result(null, 100, "appid is required")
        val did = b.opt("did")?.toString()?.takeIf { auth.devices.containsKey(it) } ?: return@route BackendReply.result(null, 100, "did is required")
        val (idp, uid) = b.optString("idp_id") to b.optString("idp_user_id")
        if (!providers.verify(idp, uid, b.optString("idp_token"))) return@route BackendReply.result(null, 4002, "invalid idp credential")
        val player = players[providers.links.getOrPut(idp to uid) { players.create(did).playerId }]!!
        if (auth.blocked.containsKey(player.playerId)) return@route BackendReply.result(null, 2001, "blocked player")
        val challenge = b.optString("code_challenge")
        if (challenge.isBlank() || b.optString("code_challenge_method") != "S256") return@route BackendReply.result(null, 100, "code_challenge (S256) is required")
        if (b.optString("client_id") != app.clientId) return@route BackendReply.result(null, 101, "unknown client_id")
        val token = UUID.randomUUID().toString().also { auth.sessions[it] = player.playerId }
        BackendReply(200, jsonOf("result_code" to 0, "result_msg" to "success",
            "data" to jsonOf("player_id" to player.playerId, "idp_id" to idp, "idp_user_id" to uid),
            "list" to providers.linksOf(player.playerId), "authorization_code" to auth.code(player.playerId, challenge, app.clientId)).toString(),
            headers = mapOf("Authorization" to token))
    }
    // Links a provider account to the signed-in player; one linked to another player is a conflict (1002).
    route("authv4/connect") { req ->
        val b = req.json
        val playerId = auth.sessions[req.header("Authorization") ?: ""]?.takeIf { it == b.optLong("player_id") }
            ?: return@route BackendReply.result(null, 7001, "invalid session")
        val (idp, uid) = b.optString("idp_id") to b.optString("idp_user_id")
        if (!providers.verify(idp, uid, b.optString("idp_token"))) return@route BackendReply.result(null, 4002, "invalid idp credential")
        val owner = providers.links.putIfAbsent(idp to uid, playerId)
        if (owner != null && owner != playerId) BackendReply.result(jsonOf("player_id" to owner, "idp_id" to idp, "idp_user_id" to uid), 1002, "conflict player")
        else BackendReply.result(jsonOf("player_id" to playerId))
    }
}
