package stubs.backend

import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.Timer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.timer
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stands in for the backend's chat: channels, their members and messages, and each player's blocks,
 * per game index.
 * - REST (see the SDK's protocol.chat): `chat/channel/<game>/channels` (list), `…/translate`,
 *   `…/translation`, `chat/channel_v2/<game>/channels/<id>/messages` (history), `chat/like/<game>/…`
 *   (reactions), and `chat/socket/<game>`, which gives the token's player the address of the realtime
 *   connection with a one-time ticket.
 * - The realtime connection: a WebSocket server (Java-WebSocket) on 127.0.0.1, started on first use.
 *   A call `{"id", "type", "data"}` is answered `{"id", "code", "message", "data"}`; events
 *   `{"event", "data"}` go to the connected players concerned.
 * `code`: 0 success, 1001 invalid parameter, 1002 not signed in, 1003 no such channel/message/player,
 * 1004 not the owner, 1005 wrong password, 1006 channel full, 1007 not in the channel, 1008 already exists.
 * It translates word by word through a small word table it keeps ([words]); a word not in the table,
 * or a target language it lacks (a channel message's "auto"), is kept as written.
 */
class ChatStore {
    private class Channel(
        val game: Int, val id: String, val password: String, val name: String, val max: Int,
        val type: String, val history: Boolean, val owner: Long, val regTime: Instant = Instant.now(),
    ) {
        val members = LinkedHashMap<Long, Instant>()
        val messages = mutableListOf<JSONObject>()
        val translating = mutableSetOf<Long>()
    }

    private class Failure(val code: Int, message: String) : Exception(message)

    private class Connection(val playerId: Long, val game: Int)

    private val lock = Any()
    private val channels = mutableListOf<Channel>()
    private val blocks = HashMap<Long, LinkedHashMap<Long, Instant>>()
    private val tickets = ConcurrentHashMap<String, Connection>()
    private val connections = ConcurrentHashMap<WebSocket, Connection>()
    private var server: WebSocketServer? = null
    private var flush: Timer? = null

    private fun stamp(time: Instant = Instant.now()) = arrayOf("timestamp" to time.toString(), "timestampMillis" to time.toEpochMilli())
    private fun fail(code: Int, message: String): Nothing = throw Failure(code, message)

    private fun Channel.json() = jsonOf("channelId" to id, "type" to type, "owner" to owner.toString(), "channelName" to name,
        "memberCount" to members.size, "maxMemberCount" to max, "regTime" to regTime.toString(),
        "regTimeMillis" to regTime.toEpochMilli(), "chatHistoryAllowed" to history)

    private fun Channel.membersJson() = JSONArray(members.map { (id, time) ->
        jsonOf("playerId" to id, "connectedTime" to time.toString(), "connectedTimeMillis" to time.toEpochMilli()) })

    private fun blocked(receiver: Long, sender: Long) = blocks[receiver]?.containsKey(sender) == true

    /** Sends [event] to every connection of the players that [to] accepts. */
    private fun push(game: Int, event: String, data: JSONObject, to: (Long) -> Boolean) {
        val text = jsonOf("event" to event, "data" to data).toString()
        connections.forEach { (socket, c) -> if (c.game == game && to(c.playerId)) runCatching { socket.send(text) } }
    }

    private fun channel(game: Int, id: String) = channels.firstOrNull { it.game == game && it.id == id } ?: fail(1003, "no channel $id")

    /** The address of the realtime connection for [playerId] in [game], with a one-time ticket. */
    fun socketUrl(playerId: Long, game: Int): String {
        val ticket = UUID.randomUUID().toString()
        tickets[ticket] = Connection(playerId, game)
        return "ws://127.0.0.1:${start()}/?ticket=$ticket"
    }

    @Synchronized
    private fun start(): Int {
        server?.let { return it.port }
        val started = CountDownLatch(1)
        val ws = object : WebSocketServer(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 0)) {
            override fun onStart() = started.countDown()
            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
                val ticket = handshake.resourceDescriptor.substringAfter("ticket=", "")
                val connection = tickets.remove(ticket)
                if (connection != null) this@ChatStore.connections[conn] = connection else conn.close(1008, "invalid ticket")
            }
            override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = closed(conn)
            override fun onMessage(conn: WebSocket, message: String) = received(conn, JSONObject(message))
            override fun onError(conn: WebSocket?, ex: Exception) {}
        }
        ws.isDaemon = true
        ws.start()
        started.await(10, TimeUnit.SECONDS)
        server = ws
        // Java-WebSocket's selector sets a key back to OP_READ after it found the out queue empty, so a frame that another thread
        // queues just then waits for the next write on that connection (an answer, for ever): every 10 ms such a frame gets its write.
        flush = timer("chat-flush", true, 10, 10) { ws.connections.filter { it.hasBufferedData() }.forEach { ws.onWriteDemand(it) } }
        return ws.port
    }

    @Synchronized
    fun stop() {
        flush?.cancel()
        server?.stop(1000)
        server = null
    }

    /** Closes every realtime connection of [playerId], as a dropped network does. */
    fun drop(playerId: Long) = connections.filterValues { it.playerId == playerId }.keys.forEach { it.closeConnection(1006, "dropped") }

    /** An operator's notice: to the members of [channelId] in [game], or to every connected player of [game] when it is null. */
    fun notice(game: Int, message: String, channelId: String? = null) = synchronized(lock) {
        if (channelId == null) push(game, "notice", jsonOf("from" to "operator", "message" to message, *stamp())) { true }
        else channel(game, channelId).let { ch ->
            push(game, "channelNotice", jsonOf("channelId" to ch.id, "from" to "operator", "message" to message, *stamp())) { it in ch.members }
        }
    }

    /** An operator's custom data to [playerId]'s connections in [game]. */
    fun customData(game: Int, playerId: Long, data: String) = push(game, "customData", jsonOf("data" to data)) { it == playerId }

    private fun closed(conn: WebSocket) = synchronized(lock) {
        val c = connections.remove(conn) ?: return@synchronized
        if (connections.values.any { it.playerId == c.playerId && it.game == c.game }) return@synchronized
        channels.filter { it.game == c.game && it.members.remove(c.playerId) != null }.forEach { ch ->
            push(c.game, "exitedMember", jsonOf("channelId" to ch.id, "playerId" to c.playerId, *stamp())) { it in ch.members }
        }
    }

    private fun received(conn: WebSocket, call: JSONObject) {
        val c = connections[conn] ?: return
        val answer = try {
            jsonOf("code" to 0, "message" to "success", "data" to synchronized(lock) { handle(c, call.optString("type"), call.optJSONObject("data") ?: JSONObject()) })
        } catch (e: Failure) {
            jsonOf("code" to e.code, "message" to e.message)
        }
        conn.send(answer.put("id", call.optInt("id")).toString())
    }

    private fun handle(c: Connection, type: String, data: JSONObject): JSONObject {
        val me = c.playerId
        val game = c.game
        fun inChannel(): Channel = channel(game, data.optString("channelId")).also { if (me !in it.members) fail(1007, "not in channel ${it.id}") }
        return when (type) {
            "createChannel" -> {
                val id = data.optString("channelId")
                val name = data.optString("channelName")
                if (id.isBlank() || name.isBlank() || data.optInt("maxMemberCount") <= 0) fail(1001, "channelId, channelName and maxMemberCount are required")
                if (channels.any { it.game == game && it.id == id }) fail(1008, "channel $id exists")
                val type = data.optString("type").takeIf { it in setOf("PUBLIC", "PRIVATE", "GROUP") } ?: fail(1001, "invalid type")
                if (type == "PRIVATE" && data.optString("password").isBlank()) fail(1001, "a private channel needs a password")
                channels += Channel(game, id, data.optString("password"), name, data.optInt("maxMemberCount"), type, data.optBoolean("chatHistoryAllowed"), me)
                JSONObject()
            }
            "deleteChannel" -> {
                val ch = channel(game, data.optString("channelId"))
                if (ch.owner != me) fail(1004, "only the owner deletes ${ch.id}")
                channels.remove(ch)
                push(game, "deletedChannel", jsonOf("channelId" to ch.id, *stamp())) { it in ch.members }
                JSONObject()
            }
            "enterChannel" -> {
                val ch = channel(game, data.optString("channelId"))
                if (me in ch.members) return JSONObject()
                if (ch.type == "PRIVATE" && ch.owner != me && ch.password != data.optString("password")) fail(1005, "wrong password")
                if (ch.members.size >= ch.max) fail(1006, "channel ${ch.id} is full")
                ch.members[me] = Instant.now()
                push(game, "enteredMember", jsonOf("channelId" to ch.id, "playerId" to me, *stamp())) { it in ch.members }
                JSONObject()
            }
            "exitChannel" -> {
                val ch = inChannel()
                push(game, "exitedMember", jsonOf("channelId" to ch.id, "playerId" to me, *stamp())) { it in ch.members }
                ch.members.remove(me)
                JSONObject()
            }
            "getChannelInfo" -> channel(game, data.optString("channelId")).let { jsonOf("channel" to it.json(), "members" to it.membersJson()) }
            "getChannelMembers" -> jsonOf("members" to channel(game, data.optString("channelId")).membersJson())
            "getChannelsByUser" -> jsonOf("channels" to JSONArray(channels.filter { it.game == game && (it.owner == me || me in it.members) }.map { it.json() }))
            "sendChannelMessage" -> {
                val ch = inChannel()
                val text = data.optString("message").ifBlank { fail(1001, "message is required") }
                val reply = data.optString("replyMessageId").takeIf { it.isNotBlank() }?.let { id ->
                    ch.messages.firstOrNull { it.optString("messageId") == id } ?: fail(1003, "no message $id")
                }
                val message = jsonOf("messageId" to UUID.randomUUID().toString(), "from" to me, "to" to ch.id, "message" to text,
                    "extraData" to data.optString("extraData"), *stamp(), "replyMessageId" to reply?.optString("messageId"),
                    "replyMessage" to reply?.optString("message"), "replyExtraData" to reply?.optString("extraData"),
                    "mentionedPlayerIds" to data.optJSONArray("mentionedPlayerIds"))
                ch.messages += message
                ch.members.keys.filter { !blocked(it, me) }.forEach { receiver ->
                    val copy = JSONObject(message.toString())
                    if (receiver in ch.translating) copy.put("translated", true).put("translatedMessage", translate(text, "auto"))
                    push(game, "channelMessage", copy) { it == receiver }
                }
                JSONObject()
            }
            "sendDirectMessage" -> {
                val to = data.optLong("toPlayerId")
                val text = data.optString("message").ifBlank { fail(1001, "message is required") }
                if (connections.values.none { it.playerId == to && it.game == game }) fail(1003, "player $to is not connected")
                val message = jsonOf("messageId" to UUID.randomUUID().toString(), "from" to me, "to" to to, "message" to text,
                    "extraData" to data.optString("extraData"), *stamp())
                if (!blocked(to, me)) push(game, "directMessage", message) { it == to }
                JSONObject()
            }
            "blockMember" -> {
                val target = data.optLong("blockPlayerId").takeIf { it > 0 && it != me } ?: fail(1001, "invalid blockPlayerId")
                blocks.getOrPut(me) { LinkedHashMap() }.putIfAbsent(target, Instant.now())
                JSONObject()
            }
            "unblockMember" -> {
                blocks[me]?.remove(data.optLong("blockPlayerId")) ?: fail(1003, "${data.optLong("blockPlayerId")} is not blocked")
                JSONObject()
            }
            "getBlockMembers" -> jsonOf("blockMembers" to JSONArray((blocks[me] ?: emptyMap<Long, Instant>()).map { (id, time) ->
                jsonOf("playerId" to id, "blockedTime" to time.toString(), "blockedTimeMillis" to time.toEpochMilli()) }))
            else -> fail(1001, "unknown call $type")
        }
    }

    /** Each row is one word in the languages the stand-in knows. */
    private val words = listOf(
        mapOf("en" to "hello", "ko" to "안녕하세요", "ja" to "こんにちは", "zh" to "你好", "es" to "hola"),
        mapOf("en" to "thanks", "ko" to "고마워요", "ja" to "ありがとう", "zh" to "谢谢", "es" to "gracias"),
        mapOf("en" to "friend", "ko" to "친구", "ja" to "友達", "zh" to "朋友", "es" to "amigo"),
        mapOf("en" to "game", "ko" to "게임", "ja" to "ゲーム", "zh" to "游戏", "es" to "juego"),
        mapOf("en" to "good", "ko" to "좋아요", "ja" to "いいね", "zh" to "好", "es" to "bueno"),
        mapOf("en" to "yes", "ko" to "네", "ja" to "はい", "zh" to "是", "es" to "sí"),
    )

    private fun translate(text: String, language: String) = text.split(' ').joinToString(" ") { word ->
        words.firstOrNull { row -> row.values.any { it.equals(word, ignoreCase = true) } }?.get(language) ?: word
    }

    /** The REST routes. */
    internal fun routes(server: BackendServer) {
        fun rest(path: String, handler: (BackendRequest, Long, List<String>) -> JSONObject) = server.route(path) { req ->
            val player = req.player(server.players) ?: return@route BackendReply.json(jsonOf("message" to "invalid access token"), 401)
            val parts = req.path.removePrefix(path).trim('/').split('/')
            try {
                BackendReply.json(jsonOf("message" to "success", "data" to synchronized(lock) { handler(req, player.playerId, parts) }))
            } catch (e: Failure) {
                BackendReply.json(jsonOf("code" to e.code, "message" to e.message), if (e.code == 1003) 404 else 400)
            }
        }
        rest("chat/socket") { _, playerId, parts -> jsonOf("url" to socketUrl(playerId, parts[0].toIntOrNull() ?: fail(1001, "game index"))) }
        rest("chat/channel") { req, playerId, parts ->
            val game = parts[0].toIntOrNull() ?: fail(1001, "game index")
            when (parts.getOrNull(1)) {
                "channels" -> channelList(game, req.query)
                "translate" -> {
                    val text = req.json.optString("text").ifBlank { fail(1001, "text is required") }
                    val to = req.json.optJSONArray("to") ?: fail(1001, "to is required")
                    jsonOf("translations" to JSONObject((0 until to.length()).associate { to.optString(it) to translate(text, to.optString(it)) }))
                }
                "translation" -> {
                    if (req.json.optLong("playerId") != playerId) fail(1002, "playerId is not the token's player")
                    val ch = channel(game, req.json.optString("channelId"))
                    if (req.json.optBoolean("enabled")) ch.translating += playerId else ch.translating -= playerId
                    JSONObject()
                }
                else -> fail(1003, "no route")
            }
        }
        rest("chat/channel_v2") { req, _, parts ->
            val ch = channel(parts[0].toIntOrNull() ?: fail(1001, "game index"), parts.getOrNull(2).orEmpty())
            if (!ch.history) fail(1001, "channel ${ch.id} keeps no history")
            history(ch, req.query)
        }
        rest("chat/like") { req, playerId, parts ->
            // <game>/channels/<channel>/messages/<message>[/players/<player>]
            val game = parts[0].toIntOrNull() ?: fail(1001, "game index")
            val ch = channel(game, parts.getOrNull(2).orEmpty())
            val message = ch.messages.firstOrNull { it.optString("messageId") == parts.getOrNull(4) } ?: fail(1003, "no message")
            val target = if (req.method == "DELETE") parts.getOrNull(6)?.toLongOrNull() else req.json.optLong("playerId")
            if (target != playerId) fail(1002, "playerId is not the token's player")
            val likes = message.optJSONObject("reactions")?.optJSONArray("Like")?.let { a -> (0 until a.length()).map { a.getLong(it) } }.orEmpty()
            val now = if (req.method == "DELETE") likes - playerId else (likes - playerId) + playerId
            message.put("reactions", if (now.isEmpty()) null else jsonOf("Like" to JSONArray(now)))
            val event = if (req.method == "DELETE") "removeReaction" else "addReaction"
            push(game, event, jsonOf("channelId" to ch.id, "messageId" to message.optString("messageId"), "playerId" to playerId, "type" to "Like")) { it in ch.members }
            JSONObject()
        }
    }

    private fun channelList(game: Int, query: Map<String, String>): JSONObject {
        val sort = query["sort"] ?: "regTime"
        val list = channels.filter { ch ->
            ch.game == game && (query["type"] == null || ch.type == query["type"]) &&
                (query["channelId"] == null || ch.id.startsWith(query.getValue("channelId"))) &&
                (query["channelName"] == null || ch.name.contains(query.getValue("channelName")))
        }.sortedWith(compareBy<Channel> { when (sort) { "channelId" -> it.id; "channelName" -> it.name; else -> it.regTime.toString() } }.thenBy { it.regTime })
            .let { if (query["pageOrder"] == "asc") it else it.reversed() }
        val size = query["pageSize"]?.toIntOrNull()?.takeIf { it > 0 } ?: 10
        val page = query["pageNumber"]?.toIntOrNull()?.takeIf { it > 0 } ?: 1
        return jsonOf("content" to JSONArray(list.drop((page - 1) * size).take(size).map { it.json() }),
            "page" to jsonOf("size" to size, "currentPage" to page, "totalElements" to list.size, "totalPages" to (list.size + size - 1) / size))
    }

    /**
     * Up to `prevSize` messages before `messageId` (default: after the newest), the message itself, and
     * up to `nextSize` after it, oldest first (`order=desc`: newest first).
     */
    private fun history(ch: Channel, query: Map<String, String>): JSONObject {
        val all = ch.messages
        val at = query["messageId"]?.let { id -> all.indexOfFirst { it.optString("messageId") == id }.takeIf { it >= 0 } ?: fail(1003, "no message $id") }
        val prev = query["prevSize"]?.toIntOrNull() ?: if (at == null) 20 else 0
        val next = query["nextSize"]?.toIntOrNull() ?: 0
        val from = maxOf(0, (at ?: all.size) - prev)
        val to = if (at == null) all.size else minOf(all.size, at + 1 + next)
        val content = all.subList(from, to)
        return jsonOf("hasPrev" to (from > 0), "prevMessageId" to content.firstOrNull()?.optString("messageId"),
            "hasNext" to (to < all.size), "nextMessageId" to content.lastOrNull()?.optString("messageId"),
            "content" to JSONArray(if (query["order"] == "desc") content.reversed() else content))
    }
}
