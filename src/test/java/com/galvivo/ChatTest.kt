/*
 * Tests the SDK's Chat API under Robolectric against the backend stub reached through
 * SignedInHost. Before each test the host is started, channel, user and connection listeners all
 * append to one events list, and Chat.connect must succeed. A second player is played by Other, a
 * plain WebSocket client that sends the id/type/data JSON messages itself. The helpers result and
 * event turn callbacks into return values, and event removes what it returns, so repeated calls
 * walk through later events in order.
 */
package com.galvivo

import com.galvivo.Chat.ChannelSendMessageParams
import com.galvivo.core.Configuration
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.Player

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * Holds what SignedInHost.start() returns; it is compared with playerId and sent as
     * toPlayerId, so it stands for this device's player.
     */
    private var me = 0L
    private val server get() = SignedInHost.server
    /**
     * The game index of the configured app, needed to build the chat socket URL for Other.
     */
    private val game get() = server.apps.of(Configuration.appId).gameIndex
    /**
     * Mixed types: Chat event objects, the strings "connected", "disconnected" and
     * "reconnectStarted", and the channelIds list from onReconnected, which event<ArrayList<*>>
     * picks out.
     */
    private val events = mutableListOf<Any>()

    /** A second player on another device: a plain client of the chat connection. */
    private inner class Other(val player: Player = server.players.create("other")) : WebSocketClient(URI(server.chat.socketUrl(player.playerId, game))) {
        val received = LinkedBlockingQueue<JSONObject>()
        // Constructing Other fails the test unless the socket opens within 5 seconds.
        init { assertTrue(connectBlocking(5, TimeUnit.SECONDS)) }
        override fun onOpen(handshake: ServerHandshake) {}
        override fun onMessage(message: String) { received += JSONObject(message) }
        override fun onClose(code: Int, reason: String?, remote: Boolean) {}
        override fun onError(ex: Exception) {}
        // Every request uses id 1 and the reply is taken as the next message carrying "id", so
        // pushed messages that arrive first are dropped.
        fun call(type: String, data: JSONObject): JSONObject { send(JSONObject().put("id", 1).put("type", type).put("data", data).toString()); return next("id") }
        // Polls up to 5 seconds per message; a timeout ends the sequence and first throws.
        // Messages without the key are consumed and lost.
        fun next(key: String): JSONObject = generateSequence { received.poll(5, TimeUnit.SECONDS) }.first { it.has(key) }
    }

    @Before
    fun start() {
        me = SignedInHost.start()
        // Registered under "test" before connect, so events from the connection are also recorded.
        Chat.addChannelListener("test", object : Chat.ChannelListener {
            override fun onChannelMessage(message: Chat.ChannelMessage) { events += message }
            override fun onEnteredMember(member: Chat.EnteredMember) { events += member }
            override fun onExitedMember(member: Chat.ExitedMember) { events += member }
            override fun onDeletedChannel(channel: Chat.DeletedChannel) { events += channel }
            override fun onNoticeMessage(message: Chat.ChannelNoticeMessage) { events += message }
            override fun onAddReaction(reaction: Chat.Reaction) { events += reaction }
            override fun onRemoveReaction(reaction: Chat.Reaction) { events += reaction }
        })
        Chat.addUserListener("test", object : Chat.UserListener {
            override fun onDirectMessage(message: Chat.DirectMessage) { events += message }
            override fun onNoticeMessage(message: Chat.NoticeMessage) { events += message }
        })
        Chat.addConnectionListener("test", object : Chat.ConnectionListener {
            override fun onDisconnected() { events += "disconnected" }
            override fun onReconnected(result: ResultAPI, channelIds: ArrayList<String>, failChannelIds: ArrayList<String>) { events.add(channelIds) }
            override fun onReconnectStarted() { events += "reconnectStarted" }
            override fun onConnected() { events += "connected" }
        })
        // Throughout these tests errorCode 0 means success.
        assertEquals(0, result { cb -> Chat.connect(object : Chat.ConnectListener { override fun onResult(result: ResultAPI) = cb(result) }) }.errorCode)
    }

    /**
     * The callback stores the ResultAPI; awaitMain gets a lambda that reads it and yields null
     * until the callback has run.
     */
    private fun result(send: ((ResultAPI) -> Unit) -> Unit): ResultAPI { var r: ResultAPI? = null; send { r = it }; return awaitMain { r } }
    /**
     * Takes the first event of type T matching which and removes it, so a second
     * event<Chat.DirectMessage>() returns the next direct message, not the same one.
     */
    private inline fun <reified T : Any> event(crossinline which: (T) -> Boolean = { true }): T =
        awaitMain { events.filterIsInstance<T>().firstOrNull(which) }.also { events.remove(it) }

    /**
     * Both creating and entering must return 0; the same password is used for both steps.
     */
    private fun channel(id: String, type: Chat.ChannelType = Chat.ChannelType.PUBLIC, password: String? = null) {
        assertEquals(0, result { cb -> Chat.createChannel(Chat.CreateChannelParams(id, password, "room $id", 10, type, true),
            object : Chat.CreateChannelListener { override fun onResult(result: ResultAPI) = cb(result) }) }.errorCode)
        assertEquals(0, result { cb -> Chat.enterChannel(Chat.EnterChannelParams(id, password),
            object : Chat.EnterChannelListener { override fun onResult(result: ResultAPI) = cb(result) }) }.errorCode)
    }

    @Test
    fun aChannelMessageReachesTheOtherMemberAndIsKept() {
        channel("c1")
        val other = Other()
        assertEquals(0, other.call("enterChannel", JSONObject().put("channelId", "c1")).getInt("code"))
        // My own entry may also be in events, so the other player's entry is told apart by
        // playerId.
        assertEquals("c1", event<Chat.EnteredMember> { it.playerId != me }.channelId)
        other.call("sendChannelMessage", JSONObject().put("channelId", "c1").put("message", "hi"))
        assertEquals("hi", event<Chat.ChannelMessage>().message)

        val sent = result { cb -> Chat.sendMessage(ChannelSendMessageParams("c1", "hello"),
            object : Chat.ChannelSendMessageListener { override fun onResult(result: ResultAPI, retryPrams: ChannelSendMessageParams) = cb(result) }) }
        assertEquals(0, sent.errorCode)
        // A pushed message carries "event" rather than "id", which is why next is asked for that
        // key.
        assertEquals("hello", other.next("event").getJSONObject("data").getString("message"))

        var history: Chat.ChannelMessageListQueryResponse? = null
        Chat.Channel(JSONObject().put("channelId", "c1")).query(Chat.ChannelMessageListQueryParams(prevSize = 5),
            object : Chat.ChannelMessageListQueryListener { override fun onResult(result: ResultAPI, response: Chat.ChannelMessageListQueryResponse?) { history = response } })
        // History returns both messages in the order sent: the other player's "hi", then this
        // device's "hello".
        assertEquals(listOf("hi", "hello"), awaitMain { history }.content.map { it.message })
        other.close()
    }

    @Test
    fun aReactionIsAddedAndRemoved() {
        channel("c4")
        // Sent without a listener; the messageId is taken from the ChannelMessage event this
        // device receives for its own message.
        Chat.sendMessage(ChannelSendMessageParams("c4", "like it"))
        val id = event<Chat.ChannelMessage>().messageId
        val channel = Chat.Channel(JSONObject().put("channelId", "c4"))
        // Wraps a result callback in a ReactionListener, ignoring the reaction type, so add and
        // remove share one shape.
        fun listener(cb: (ResultAPI) -> Unit) = object : Chat.ReactionListener { override fun onResult(result: ResultAPI, type: Chat.ReactionType) = cb(result) }
        assertEquals(0, result { channel.addReaction(id, Chat.ReactionType.Like, listener(it)) }.errorCode)
        // The DELETE goes right after the POST, with a fixed-length empty body and Connection: close (core.Network).
        assertEquals(0, result { channel.removeReaction(id, Chat.ReactionType.Like, listener(it)) }.errorCode)
    }

    @Test
    fun directMessagesArriveUnlessTheSenderIsBlocked() {
        val other = Other()
        fun send(text: String) = other.call("sendDirectMessage", JSONObject().put("toPlayerId", me).put("message", text))
        send("psst")
        // Consumes "psst" from events, so the next DirectMessage found must be a later one.
        assertEquals("psst", event<Chat.DirectMessage>().message)
        assertEquals(0, result { cb -> Chat.blockMember(other.player.playerId, object : Chat.BlockMemberListener { override fun onResult(result: ResultAPI) = cb(result) }) }.errorCode)
        send("blocked")
        assertEquals(0, result { cb -> Chat.unblockMember(other.player.playerId, object : Chat.UnblockMemberListener { override fun onResult(result: ResultAPI) = cb(result) }) }.errorCode)
        send("after")
        // "blocked" was sent in between, so getting "after" as the first remaining DirectMessage
        // shows the blocked message never reached the listener.
        assertEquals("after", event<Chat.DirectMessage>().message)
        other.close()
    }

    @Test
    fun theEngineBridgeAnswersThroughCallEngine() {
        val received = mutableListOf<JSONObject>()
        // The callback records every message the bridge passes to the engine, which is how
        // asynchronous answers come back.
        val bridge = com.galvivo.plugin.Chat { target, message -> println("callEngine($target): $message"); received += JSONObject(message) }
        val call = JSONObject().put("class", "Chat").put("method", "getChannels")
        // isConnected is answered synchronously as the return value of executeNative.
        assertTrue(JSONObject(bridge.executeNative("isConnected", "game", call)).getBoolean("isConnected"))
        bridge.executeNative("getChannels", "game", call)
        // getChannels answers only through the callback, with resultAPI and channels in one JSON
        // object.
        val answer = awaitMain { received.firstOrNull() }
        assertEquals(0, answer.getJSONObject("resultAPI").getInt("errorCode"))
        assertTrue(answer.has("channels"))
    }

    @Test
    fun aDroppedConnectionIsReopenedAndItsChannelsEnteredAgain() {
        channel("c2", Chat.ChannelType.PRIVATE, "pw")
        // Drops the events from connecting and entering, so only those caused by the drop are
        // checked.
        events.clear()
        server.chat.drop(me)
        // The reconnect lists c2 among the channels entered again, although it is private with a
        // password.
        assertTrue("c2" in event<ArrayList<*>>())
        assertTrue(events.containsAll(listOf("disconnected", "reconnectStarted")))
        assertTrue(Chat.isConnected())
    }

    @Test
    fun aTextIsTranslatedIntoEachTargetLanguage() {
        var translations: Map<String, String>? = null
        Chat.translate(Chat.TranslateParams("hello friend", targetLanguage = arrayListOf("ko", "ja")), object : Chat.TranslateListener {
            // A null data still sets an empty map, so the wait ends and the assertion fails with a
            // diff.
            override fun onResult(result: ResultAPI, data: Chat.TranslationData?) { translations = data?.translations ?: emptyMap() }
        })
        assertEquals(mapOf("ko" to "안녕하세요 친구", "ja" to "こんにちは 友達"), awaitMain { translations })
    }

    @Test
    fun callsFailWhenNotConnectedOrRefused() {
        channel("c3", Chat.ChannelType.PRIVATE, "secret")
        val other = Other()
        // A wrong password to a private channel is refused with code 1005.
        assertEquals(1005, other.call("enterChannel", JSONObject().put("channelId", "c3").put("password", "wrong")).getInt("code"))
        assertEquals(0, result { cb -> Chat.disconnect(object : Chat.DisconnectListener { override fun onResult(result: ResultAPI) = cb(result) }) }.errorCode)
        assertFalse(Chat.isConnected())
        // After disconnect, exitChannel fails with Code.ChatNotConnected.
        val refused = result { cb -> Chat.exitChannel("c3", object : Chat.ExitChannelListener { override fun onResult(result: ResultAPI) = cb(result) }) }
        assertEquals(ResultAPI.Code.ChatNotConnected, refused.code)
        other.close()
    }
}
