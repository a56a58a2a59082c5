/*
 * Chat over two paths. Most public methods turn their parameters into JSON and go through request
 * and call, which keeps each callback under a fresh id in calls until received finds the answer
 * with that id. Events with no id go to dispatch, and then to the listener maps, only when they
 * come from the socket that is current. The shared state is socket, calls and entered. connect
 * must succeed before any socket call, or the call fails with notConnected at once; closed fails
 * every waiting call, and when the current connection drops, rejoin opens a new one and enters
 * each channel in entered again. REST methods go through rest instead, need only a signed-in
 * player, and ignore the socket.
 */
package com.galvivo.chat

import android.os.Handler
import android.os.Looper
import com.galvivo.Chat
import com.galvivo.ResultAPI
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.optStringOrNull
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveChat
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.chat.ChatResponse
import com.galvivo.protocol.chat.SocketInfo
import com.galvivo.protocol.chat.Translate
import com.galvivo.protocol.chat.channel.AddLike
import com.galvivo.protocol.chat.channel.GetChannels
import com.galvivo.protocol.chat.channel.MessageList
import com.galvivo.protocol.chat.channel.RemoveLike
import com.galvivo.protocol.chat.channel.TranslationSetting
import com.galvivo.standalone.HiveLifecycle
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONArray
import org.json.JSONObject

/**
 * The chat module. The channel list, message history, translation and reactions go over the chat
 * REST requests (protocol.chat); the rest over one realtime connection, a WebSocket whose address
 * the server gives the signed-in player ([SocketInfo]). Its messages are JSON: a call
 * `{"id", "type", "data"}` is answered `{"id", "code" (0 success), "message", "data"}`, and the
 * server pushes events `{"event", "data"}`. Every listener is called on the main thread.
 */
internal object ChatImpl : HiveChat {
    private const val TAG = "Chat"

    // The server's code for an invalid parameter; any other non-zero code is a response error.
    private const val CODE_INVALID_PARAM = 1001

    /**
     * Every listener call goes through this handler, so callbacks run on the main thread whether
     * the result came from the caller's thread, a worker thread, the socket's thread or a REST
     * callback.
     */
    private val main by lazy { Handler(Looper.getMainLooper()) }
    /**
     * All five maps are keyed by the caller's uniqueKey, so adding under a key already in use
     * replaces the old listener. They are concurrent because add and remove run on the caller's
     * thread while dispatch walks them on the main thread.
     */
    private val connectionListeners = ConcurrentHashMap<String, Chat.ConnectionListener>()
    private val channelListeners = ConcurrentHashMap<String, Chat.ChannelListener>()
    /**
     * User listeners hear both directMessage and notice events; direct-message listeners hear only
     * directMessage.
     */
    private val userListeners = ConcurrentHashMap<String, Chat.UserListener>()
    private val directMessageListeners = ConcurrentHashMap<String, Chat.DirectMessageListener>()
    private val customDataListeners = ConcurrentHashMap<String, Chat.CustomDataListener>()

    /** The calls waiting for their answer, by id. */
    private val calls = ConcurrentHashMap<Int, (ResultAPI, JSONObject) -> Unit>()
    /**
     * Ids start at 1 and only grow, so each pending call in calls has its own id; an id of 0,
     * which optInt gives when the field is missing, never matches.
     */
    private val nextId = AtomicInteger()

    /** The channels this player entered (channel id to password, "" for none), entered again on a reconnection. */
    private val entered = ConcurrentHashMap<String, String>()

    /**
     * Read from the caller's thread, worker threads and the socket's thread. Only open sets it to
     * a connection; disconnect, rejoin and closed set it to null, so null means not connected or a
     * reconnection is under way.
     */
    @Volatile
    private var socket: Socket? = null

    /**
     * A gameIndex that does not parse as an Int, such as "abc", gives -1.
     */
    private val gameIndex get() = Configuration.gameIndex.toIntOrNull() ?: -1
    /**
     * null when the vid is missing or not numeric, or when the player has signed out; connect,
     * reconnect and rest refuse to run without it.
     */
    private val playerId get() = HiveLifecycle.account.vid?.toLongOrNull()?.takeUnless { HiveLifecycle.isSignOut() }

    /**
     * These getters build a new ResultAPI on each access rather than sharing one instance.
     */
    private val needSignIn get() = ResultAPI(-9, ResultAPI.Code.ChatNeedSignIn, "Sign in first.")
    private val notConnected get() = ResultAPI(-5, ResultAPI.Code.ChatNotConnected, "Not connected to the chat server.")
    private fun invalidParam(message: String) = ResultAPI(-1, ResultAPI.Code.ChatInvalidParam, message)

    /**
     * The block body discards the Boolean from Handler.post, so the early exits below can write
     * return post { ... } inside functions that return Unit.
     */
    private fun post(block: () -> Unit) { main.post(block) }

    /**
     * Passes itself to received and closed so they can tell the current connection from one that
     * has been replaced. onOpen does nothing because open waits with connectBlocking.
     */
    private class Socket(uri: URI) : WebSocketClient(uri) {
        override fun onOpen(handshake: ServerHandshake) {}
        override fun onMessage(message: String) = received(this, JSONObject(message))
        override fun onClose(code: Int, reason: String?, remote: Boolean) = closed(this)
        override fun onError(e: Exception) = LoggerImpl.w(TAG, "chat connection: $e")
    }

    // ---- connection

    override fun isConnected(): Boolean = socket?.isOpen == true

    /**
     * When a connection is already open it reports success without opening another. Otherwise the
     * server request and the handshake run on a daemon thread; the caller's listener hears first,
     * and onConnected follows only on success.
     */
    override fun connect(listener: Chat.ConnectListener) {
        if (playerId == null) return post { listener.onResult(needSignIn) }
        if (isConnected()) return post { listener.onResult(ResultAPI()) }
        thread(isDaemon = true) {
            val result = open()
            post {
                listener.onResult(result)
                if (result.isSuccess) connectionListeners.values.forEach { it.onConnected() }
            }
        }
    }

    /**
     * socket and entered are cleared before the close, so closed sees its socket is no longer
     * current and starts no reconnection, and no channel is entered again later.
     */
    override fun disconnect(listener: Chat.DisconnectListener) {
        val current = socket ?: return post { listener.onResult(notConnected) }
        socket = null
        entered.clear()
        thread(isDaemon = true) {
            // The blocking close runs on a worker thread, so the caller's thread does not wait.
            current.closeBlocking()
            post {
                listener.onResult(ResultAPI())
                connectionListeners.values.forEach { it.onDisconnected() }
            }
        }
    }

    /**
     * Unlike connect, this always replaces the connection, even an open one, and reports which
     * channels were entered again and which failed.
     */
    override fun reconnect(listener: Chat.ReconnectListener) {
        // With no player, both channel lists come back empty.
        if (playerId == null) return post { listener.onResult(needSignIn, arrayListOf(), arrayListOf()) }
        thread(isDaemon = true) { rejoin { result, channelIds, failChannelIds -> listener.onResult(result, channelIds, failChannelIds) } }
    }

    /** Asks the server for the connection's address and opens it; runs on a worker thread. */
    private fun open(): ResultAPI {
        // The address is requested synchronously with the game index. A failed answer or a blank
        // url becomes a response error that carries the server's message.
        val info = Protocol { SocketInfo().apply { gameIndex = this@ChatImpl.gameIndex } }.request().response
        if (!info.isSuccess || info.url.isBlank()) return ResultAPI(-8, ResultAPI.Code.ChatResponseError, info.resultMessage)
        val opened = Socket(URI(info.url))
        return try {
            // connectBlocking waits up to chatConnectionTimeout seconds. socket is set only on
            // success, so a timeout or an exception leaves socket as it was.
            if (!opened.connectBlocking(Configuration.chatConnectionTimeout.toLong(), TimeUnit.SECONDS)) notConnected
            else ResultAPI().also { socket = opened }
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "connect: $e")
            notConnected
        }
    }

    /**
     * Opens a new connection in place of the current one, once that one has closed (so its close fails only its own calls),
     * and enters the channels again; runs on a worker thread.
     */
    private fun rejoin(callback: (ResultAPI, ArrayList<String>, ArrayList<String>) -> Unit) {
        // socket is cleared before closeBlocking, so the old connection's closed call returns
        // early and does not start a second reconnection.
        socket?.let { socket = null; it.closeBlocking() }
        val result = open()
        val channelIds = arrayListOf<String>()
        val failChannelIds = arrayListOf<String>()
        // The loop walks a snapshot because it removes failed channels from entered. Each
        // enterChannel is sent in turn with callBlocking, and each can wait up to the connection
        // timeout.
        entered.toMap().forEach { (channelId, password) ->
            val entry = JSONObject().put("channelId", channelId).put("password", password)
            // When open fails, every remembered channel is counted as failed and forgotten.
            // Example: with channels a and b entered and a failed open, the callback gets ([], [a,
            // b]) and entered ends up empty.
            if (result.isSuccess && callBlocking("enterChannel", entry).isSuccess) channelIds += channelId
            else failChannelIds += channelId.also { entered.remove(it) }
        }
        // The callback runs on the main thread before the connection listeners hear onConnected.
        post {
            callback(result, channelIds, failChannelIds)
            if (result.isSuccess) connectionListeners.values.forEach { it.onConnected() }
        }
    }

    /** A connection that closed without [disconnect]: the listeners hear of it, and it is opened again. */
    private fun closed(closedSocket: Socket) {
        // Each waiting callback is removed from calls and fails with notConnected, whichever
        // socket closed. The toList snapshot allows removing entries while iterating.
        calls.keys.toList().forEach { id -> calls.remove(id)?.invoke(notConnected, JSONObject()) }
        // A socket that disconnect or rejoin already dropped stops here, so only an unexpected
        // close of the current connection leads to a reconnection.
        if (socket !== closedSocket) return
        socket = null
        // Every connection listener hears onDisconnected and then onReconnectStarted on the main
        // thread; only after that does the reconnection start on a worker thread.
        post {
            connectionListeners.values.forEach { it.onDisconnected() }
            connectionListeners.values.forEach { it.onReconnectStarted() }
            thread(isDaemon = true) {
                rejoin { result, channelIds, failChannelIds ->
                    connectionListeners.values.forEach { it.onReconnected(result, channelIds, failChannelIds) }
                }
            }
        }
    }

    // ---- calls over the connection

    /** Sends a call; [callback] gets the answer on the connection's thread (or at once, when not connected). */
    private fun call(type: String, data: JSONObject, callback: (ResultAPI, JSONObject) -> Unit) {
        // socket is read once, so a replacement made at the same moment cannot change which
        // connection is checked and used to send.
        val current = socket
        if (current == null || !current.isOpen) return callback(notConnected, JSONObject())
        val id = nextId.incrementAndGet()
        // The callback is stored before send, so an answer that arrives quickly on the socket's
        // thread still finds it.
        calls[id] = callback
        try {
            current.send(JSONObject().put("id", id).put("type", type).put("data", data).toString())
        } catch (e: Exception) {
            // remove returns null when closed has already failed this id, so the callback runs at
            // most once.
            calls.remove(id)?.invoke(notConnected, JSONObject())
        }
    }

    /**
     * Blocks the calling thread until the answer arrives or the timeout ends. On timeout it
     * returns notConnected, while the callback stays in calls until an answer or a close removes
     * it. Only rejoin uses it, from a worker thread.
     */
    private fun callBlocking(type: String, data: JSONObject): ResultAPI {
        val done = CountDownLatch(1)
        var result = notConnected
        call(type, data) { answer, _ -> result = answer; done.countDown() }
        done.await(Configuration.chatConnectionTimeout.toLong(), TimeUnit.SECONDS)
        return result
    }

    /** [call] with the answer handed to [callback] on the main thread. */
    private fun request(type: String, data: JSONObject, callback: (ResultAPI, JSONObject) -> Unit) =
        call(type, data) { result, answer ->
            if (result.isFailure) LoggerImpl.w(TAG, "$type failed: $result")
            // Failures are logged on the socket's thread before the callback is posted to the main
            // thread.
            post { callback(result, answer) }
        }

    /**
     * A message with an id is an answer and reaches its call whichever socket it came from. A
     * message without one is an event, dispatched only when it came from the current socket.
     */
    private fun received(from: Socket, message: JSONObject) {
        val data = message.optJSONObject("data") ?: JSONObject()
        if (message.has("id")) {
            // Example: {"id":7,"code":1001,"message":"bad"} fails call 7 with invalidParam("bad");
            // code 5 with message "x" gives a response error "5: x"; a missing code reads as 0,
            // which means success.
            val code = message.optInt("code")
            val text = message.optString("message")
            val result = when (code) {
                0 -> ResultAPI()
                CODE_INVALID_PARAM -> invalidParam(text)
                else -> ResultAPI(-8, ResultAPI.Code.ChatResponseError, "$code: $text")
            }
            // An id with no waiting call, such as one closed has already failed, is dropped.
            calls.remove(message.optInt("id"))?.invoke(result, data)
        } else if (from === socket) {
            post { dispatch(message.optString("event"), data) }
        }
    }

    /**
     * Runs on the main thread, and event names it does not know are ignored. deletedChannel is the
     * only event that changes state: it drops the channel from entered, so a reconnection does not
     * try to enter it.
     */
    private fun dispatch(event: String, data: JSONObject) {
        when (event) {
            "channelMessage" -> channelMessage(data).let { m -> channelListeners.values.forEach { it.onChannelMessage(m) } }
            "enteredMember" -> Chat.EnteredMember(data.optString("channelId"), data.optLong("playerId"), data.optString("timestamp"), data.optLong("timestampMillis"))
                .let { m -> channelListeners.values.forEach { it.onEnteredMember(m) } }
            "exitedMember" -> Chat.ExitedMember(data.optString("channelId"), data.optLong("playerId"), data.optString("timestamp"), data.optLong("timestampMillis"))
                .let { m -> channelListeners.values.forEach { it.onExitedMember(m) } }
            "deletedChannel" -> Chat.DeletedChannel(data.optString("channelId"), data.optString("timestamp"), data.optLong("timestampMillis"))
                .let { c -> entered.remove(c.channelId); channelListeners.values.forEach { it.onDeletedChannel(c) } }
            "channelNotice" -> Chat.ChannelNoticeMessage(data.optString("channelId"), data.optString("from"), data.optString("message"), data.optString("timestamp"), data.optLong("timestampMillis"))
                .let { m -> channelListeners.values.forEach { it.onNoticeMessage(m) } }
            "addReaction", "removeReaction" -> {
                // A reaction type that ReactionType does not know ends the dispatch, so no
                // listener hears that event.
                val type = Chat.ReactionType.getValue(data.optString("type")) ?: return
                val reaction = Chat.Reaction(data.optString("channelId"), data.optString("messageId"), data.optLong("playerId"), type)
                channelListeners.values.forEach { if (event == "addReaction") it.onAddReaction(reaction) else it.onRemoveReaction(reaction) }
            }
            "directMessage" -> directMessage(data).let { m ->
                userListeners.values.forEach { it.onDirectMessage(m) }
                directMessageListeners.values.forEach { it.onDirectMessage(m) }
            }
            "notice" -> Chat.NoticeMessage(data.optString("from"), data.optString("message"), data.optString("timestamp"), data.optLong("timestampMillis"))
                .let { m -> userListeners.values.forEach { it.onNoticeMessage(m) } }
            "customData" -> data.optString("data").let { d -> customDataListeners.values.forEach { it.onCustomData(d) } }
        }
    }

    /**
     * A null array gives an empty list; the !! never runs then, because the range is empty.
     */
    private fun longs(array: JSONArray?) = ArrayList((0 until (array?.length() ?: 0)).map { array!!.optLong(it) })

    private fun channel(json: JSONObject) = Chat.Channel(json)

    /**
     * Missing fields read as "", 0 or false through the opt getters. The reply fields, mentions
     * and reactions stay null when absent, and reactions skip any names that ReactionType does not
     * know.
     */
    private fun channelMessage(json: JSONObject) = Chat.ChannelMessage(
        messageId = json.optString("messageId"),
        from = json.optLong("from"),
        to = json.optString("to"),
        message = json.optString("message"),
        translated = json.optBoolean("translated"),
        translatedMessage = json.optString("translatedMessage"),
        extraData = json.optString("extraData"),
        timestamp = json.optString("timestamp"),
        timestampMillis = json.optLong("timestampMillis"),
        replyMessageId = json.optStringOrNull("replyMessageId"),
        replyMessage = json.optStringOrNull("replyMessage"),
        replyExtraData = json.optStringOrNull("replyExtraData"),
        mentionedPlayerIds = json.optJSONArray("mentionedPlayerIds")?.let { longs(it) },
        reactions = json.optJSONObject("reactions")?.let { reactions ->
            HashMap(reactions.keys().asSequence().mapNotNull { name ->
                Chat.ReactionType.getValue(name)?.let { it to longs(reactions.optJSONArray(name)) }
            }.toMap())
        },
    )

    private fun directMessage(json: JSONObject) = Chat.DirectMessage(
        json.optString("messageId"), json.optLong("from"), json.optLong("to"), json.optString("message"),
        json.optString("extraData"), json.optString("timestamp"), json.optLong("timestampMillis"),
    )

    /**
     * As in longs, a null array gives an empty list.
     */
    private fun members(array: JSONArray?) = ArrayList((0 until (array?.length() ?: 0)).map {
        array!!.getJSONObject(it).let { m -> Chat.Member(m.optLong("playerId"), m.optString("connectedTime"), m.optLong("connectedTimeMillis")) }
    })

    private fun channels(array: JSONArray?) = ArrayList((0 until (array?.length() ?: 0)).map { channel(array!!.getJSONObject(it)) })

    /**
     * A blank id or name fails on the main thread without sending anything. A null password is
     * sent as "", and the type is sent as the enum's name.
     */
    override fun createChannel(params: Chat.CreateChannelParams, listener: Chat.CreateChannelListener) {
        if (params.channelId.isBlank() || params.channelName.isBlank()) return post { listener.onResult(invalidParam("channelId and channelName are required.")) }
        val data = JSONObject().put("channelId", params.channelId).put("password", params.password.orEmpty())
            .put("channelName", params.channelName).put("maxMemberCount", params.maxMemberCount)
            .put("type", params.type.name).put("chatHistoryAllowed", params.chatHistoryAllowed)
        request("createChannel", data) { result, _ -> listener.onResult(result) }
    }

    override fun deleteChannel(channelId: String, listener: Chat.DeleteChannelListener) =
        request("deleteChannel", JSONObject().put("channelId", channelId)) { result, _ -> listener.onResult(result) }

    /**
     * The password, or "" when none is given, is remembered only after success, on the main
     * thread, so that rejoin can send it again.
     */
    override fun enterChannel(params: Chat.EnterChannelParams, listener: Chat.EnterChannelListener) {
        val data = JSONObject().put("channelId", params.channelId).put("password", params.password.orEmpty())
        request("enterChannel", data) { result, _ ->
            if (result.isSuccess) entered[params.channelId] = params.password.orEmpty()
            listener.onResult(result)
        }
    }

    /**
     * Leaving a channel forgets it, so a reconnection does not enter it again.
     */
    override fun exitChannel(channelId: String, listener: Chat.ExitChannelListener) =
        request("exitChannel", JSONObject().put("channelId", channelId)) { result, _ ->
            if (result.isSuccess) entered.remove(channelId)
            listener.onResult(result)
        }

    /**
     * The channel is null when the answer has no channel object; members is then empty when the
     * answer has none.
     */
    override fun getChannelInfo(channelId: String, listener: Chat.GetChannelInfoListener) =
        request("getChannelInfo", JSONObject().put("channelId", channelId)) { result, data ->
            listener.onResult(result, data.optJSONObject("channel")?.let { channel(it) }, members(data.optJSONArray("members")))
        }

    override fun getChannelMembers(channelId: String, listener: Chat.GetChannelMembersListener) =
        request("getChannelMembers", JSONObject().put("channelId", channelId)) { result, data ->
            listener.onResult(result, members(data.optJSONArray("members")))
        }

    override fun getChannelsByUser(listener: Chat.GetChannelsByUserListener) =
        request("getChannelsByUser", JSONObject()) { result, data -> listener.onResult(result, channels(data.optJSONArray("channels"))) }

    /**
     * JSONObject.put with a null value removes the key, so extra data, a reply id or mentions that
     * are not set are left out of the call.
     */
    private fun sendData(params: Chat.ChannelSendMessageParams) = JSONObject().put("channelId", params.channelId)
        .put("message", params.message).put("extraData", params.extraData).put("replyMessageId", params.replyMessageId)
        .put("mentionedPlayerIds", params.mentionedPlayerIds?.let { JSONArray(it) })

    private fun sendData(params: Chat.DirectSendMessageParams) = JSONObject().put("toPlayerId", params.toPlayerId)
        .put("message", params.message).put("extraData", params.extraData)

    /**
     * With no listener the answer is dropped, though request still logs a failure.
     */
    override fun sendMessage(params: Chat.ChannelSendMessageParams) = request("sendChannelMessage", sendData(params)) { _, _ -> }

    override fun sendMessage(params: Chat.ChannelSendMessageParams, listener: Chat.ChannelSendMessageListener) =
        request("sendChannelMessage", sendData(params)) { result, _ -> listener.onResult(result, params) }

    override fun sendMessage(params: Chat.DirectSendMessageParams) = request("sendDirectMessage", sendData(params)) { _, _ -> }

    override fun sendMessage(params: Chat.DirectSendMessageParams, listener: Chat.DirectSendMessageListener) =
        request("sendDirectMessage", sendData(params)) { result, _ -> listener.onResult(result, params) }

    override fun blockMember(blockPlayerId: Long, listener: Chat.BlockMemberListener) =
        request("blockMember", JSONObject().put("blockPlayerId", blockPlayerId)) { result, _ -> listener.onResult(result) }

    override fun unblockMember(blockPlayerId: Long, listener: Chat.UnblockMemberListener) =
        request("unblockMember", JSONObject().put("blockPlayerId", blockPlayerId)) { result, _ -> listener.onResult(result) }

    /**
     * A missing blockMembers array gives an empty list.
     */
    override fun getBlockMembers(listener: Chat.GetBlockMembersListener) =
        request("getBlockMembers", JSONObject()) { result, data ->
            val array = data.optJSONArray("blockMembers")
            listener.onResult(result, ArrayList((0 until (array?.length() ?: 0)).map {
                array!!.getJSONObject(it).let { m -> Chat.BlockMember(m.optLong("playerId"), m.optString("blockedTime"), m.optLong("blockedTimeMillis")) }
            }))
        }

    // ---- listeners

    override fun addChannelListener(uniqueKey: String, listener: Chat.ChannelListener) { channelListeners[uniqueKey] = listener }
    override fun addConnectionListener(uniqueKey: String, listener: Chat.ConnectionListener) { connectionListeners[uniqueKey] = listener }
    override fun addCustomDataListener(uniqueKey: String, listener: Chat.CustomDataListener) { customDataListeners[uniqueKey] = listener }
    override fun addDirectMessageListener(uniqueKey: String, listener: Chat.DirectMessageListener) { directMessageListeners[uniqueKey] = listener }
    override fun addUserListener(uniqueKey: String, listener: Chat.UserListener) { userListeners[uniqueKey] = listener }
    override fun removeChannelListener(uniqueKey: String) { channelListeners.remove(uniqueKey) }
    override fun removeConnectionListener(uniqueKey: String) { connectionListeners.remove(uniqueKey) }
    override fun removeCustomDataListener(uniqueKey: String) { customDataListeners.remove(uniqueKey) }
    override fun removeDirectMessageListener(uniqueKey: String) { directMessageListeners.remove(uniqueKey) }
    override fun removeUserListener(uniqueKey: String) { userListeners.remove(uniqueKey) }

    // ---- REST

    /** Sends [request] for the signed-in player and hands it, answered, and its result to [callback] on the main thread. */
    private fun <T : ProtocolRequest> rest(request: T, response: (T) -> ChatResponse, callback: (ResultAPI, T?) -> Unit) {
        // With no signed-in player it fails without sending anything.
        val player = playerId ?: return post { callback(needSignIn, null) }
        // Every REST request carries the player id as a parameter; the answer arrives in the
        // protocol's callback.
        Protocol { request }.setParam(HiveKeys.KEY_playerId, player).request { sent ->
            val answer = response(sent)
            val result = if (answer.isSuccess) ResultAPI() else ResultAPI(-8, ResultAPI.Code.ChatResponseError, answer.resultMessage)
            if (result.isFailure) LoggerImpl.w(TAG, "${sent.javaClass.simpleName} failed: $result")
            // On failure the callback gets null instead of the request, so listeners receive no
            // data.
            post { callback(result, sent.takeIf { result.isSuccess }) }
        }
    }

    /**
     * Drops null and blank values and URL-encodes the rest. Example: ("type" to "PUBLIC",
     * "channelId" to null, "channelName" to "a b") gives "type=PUBLIC&channelName=a+b".
     */
    private fun query(vararg pairs: Pair<String, Any?>) = pairs.filter { it.second != null && it.second.toString().isNotBlank() }
        .joinToString("&") { (name, value) -> "$name=${URLEncoder.encode(value.toString(), "UTF-8")}" }

    /**
     * With null params every value is null, so the query string is empty.
     */
    override fun getChannels(params: Chat.GetChannelsParams?, listener: Chat.GetChannelsListener) {
        val request = GetChannels().apply {
            gameIndex = this@ChatImpl.gameIndex
            // A pageSize or pageNumber of 0 or less is left out of the query.
            queryString = query("type" to params?.type?.name, "channelId" to params?.channelId, "channelName" to params?.channelName,
                "sort" to params?.sort?.value, "pageOrder" to params?.pageOrder, "pageSize" to params?.pageSize?.takeIf { it > 0 },
                "pageNumber" to params?.pageNumber?.takeIf { it > 0 })
        }
        rest(request, { it.response }) { result, sent ->
            val page = sent?.response?.pageJsonObject?.let {
                // page is null when the answer has no page object.
                Chat.ChannelPage(it.optInt("size"), it.optInt("currentPage"), it.optInt("totalElements"), it.optInt("totalPages"))
            }
            listener.onResult(result, channels(sent?.response?.contentJsonArray), page)
        }
    }

    override fun queryChannelMessageList(channel: Chat.Channel, params: Chat.ChannelMessageListQueryParams, listener: Chat.ChannelMessageListQueryListener) {
        val request = MessageList().apply {
            gameIndex = this@ChatImpl.gameIndex
            channelId = channel.channelId
            queryString = query("prevSize" to params.prevSize, "nextSize" to params.nextSize, "messageId" to params.messageId, "order" to params.order)
        }
        rest(request, { it.response }) { result, sent ->
            listener.onResult(result, sent?.response?.let { r ->
                val content = r.contentJsonArray
                // hasNext and nextMessageId come before the previous-page pair, and the messages
                // come last.
                Chat.ChannelMessageListQueryResponse(r.hasNext, r.nextMessageId, r.hasPrev, r.prevMessageId,
                    ArrayList((0 until (content?.length() ?: 0)).map { channelMessage(content!!.getJSONObject(it)) }))
            })
        }
    }

    override fun translate(params: Chat.TranslateParams, listener: Chat.TranslateListener) {
        // Fails on the main thread without sending when the message is blank or there is no target
        // language.
        if (params.message.isBlank() || params.targetLanguage.isEmpty()) return post { listener.onResult(invalidParam("message and targetLanguage are required."), null) }
        val request = Translate().apply { gameIndex = this@ChatImpl.gameIndex }
        request.setParam(HiveKeys.KEY_text, params.message)
        request.setParam(HiveKeys.KEY_from, params.sourceLanguage)
        // The target languages are sent as a JSON array.
        request.setParam(HiveKeys.KEY_to, JSONArray(params.targetLanguage))
        rest(request, { it.response }) { result, sent -> listener.onResult(result, sent?.let { Chat.TranslationData(it.response.translations) }) }
    }

    override fun setTranslationEnabled(channel: Chat.Channel, isEnabled: Boolean, listener: Chat.ChannelTranslationSettingListener) {
        val request = TranslationSetting().apply { gameIndex = this@ChatImpl.gameIndex }
        request.setParam(HiveKeys.KEY_channelId, channel.channelId)
        request.setParam(HiveKeys.KEY_enabled, isEnabled)
        rest(request, { it.response }) { result, _ -> listener.onResult(result) }
    }

    override fun addReaction(channel: Chat.Channel, messageId: String, type: Chat.ReactionType, listener: Chat.ReactionListener) {
        // Only the channel and message ids go into the request; the type is simply handed back to
        // the listener.
        val request = AddLike().apply { gameIndex = this@ChatImpl.gameIndex; channelId = channel.channelId; this.messageId = messageId }
        rest(request, { it.response }) { result, _ -> listener.onResult(result, type) }
    }

    override fun removeReaction(channel: Chat.Channel, messageId: String, type: Chat.ReactionType, listener: Chat.ReactionListener) {
        val request = RemoveLike().apply {
            // This request also carries the player id as text, on top of the playerId parameter
            // that rest adds.
            gameIndex = this@ChatImpl.gameIndex; channelId = channel.channelId; this.messageId = messageId; playerId = this@ChatImpl.playerId?.toString().orEmpty()
        }
        rest(request, { it.response }) { result, _ -> listener.onResult(result, type) }
    }
}
