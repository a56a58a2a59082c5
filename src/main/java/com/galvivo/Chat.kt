package com.galvivo

import com.galvivo.core.optStringOrNull
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveChat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * This class provides functions and interfaces to build chat services.
 * ## Chat Types
 * There are three types of chat, each with its own send functions and listeners.
 *
 * ### User Chat
 * - Start the chat service by calling the [connect] function with the [ConnectListener]
 * - After receiving the success result, use the [sendMessage] to send a message, or use [addUserListener] for register the [UserListener]
 * - To end the service, call the [disconnect] function
 *
 * ### Group Chat
 * - Call [createChannel] to create a new chat channel
 * - Call [getChannelsByUser] to get the list of available channels
 * - Call the [enterChannel] function with the respective channelId to enter the channel
 * - Once entered, use the [sendMessage] function to send messages or add listeners to receive messages via [addChannelListener]
 * - Call the [deleteChannel] function to delete the channel
 *
 * ### Noticed Group Chat
 * - After receiving the [UserListener]'s [onNoticeMessage], you have to handle the notice message

 *
 * ### Addition
 * The [addConnectionListener] function is used to register a listener that receives the connection, disconnection and reconnection events of the chat service.
 */
object Chat {

    @JvmStatic
    val TAG: String = Chat::class.java.simpleName

    /**
     * Resolved once, on first use. If the chat module is not registered at that moment, this stays
     * null for the life of the process, and every call below takes its library-missing fallback.
     */
    private val hiveChat: HiveChat? by lazy {
        HiveModuleManager.getHiveModule(HiveChat::class.java.name) as? HiveChat
    }

    data class Channel(
        val channelId: String,
        val type: ChannelType,
        val owner: String,
        val channelName: String,
        val memberCount: Int,
        val maxMemberCount: Int,
        val regTime: String,
        val regTimeMillis: Long,
        val chatHistoryAllowed: Boolean,
    ) {

        /**
         * Builds a Channel from loosely typed JSON. Absent fields become "", 0, 0L or false rather
         * than failing. An absent or unrecognized "type" becomes PUBLIC; for example, "public" in
         * lower case is not a constant name, so it maps to PUBLIC too.
         */
        constructor(json: JSONObject) : this(
            channelId = json.optString("channelId"),
            type = ChannelType.getValueOrDefault(json.optString("type")),
            owner = json.optString("owner"),
            channelName = json.optString("channelName"),
            memberCount = json.optInt("memberCount"),
            maxMemberCount = json.optInt("maxMemberCount"),
            regTime = json.optString("regTime"),
            regTimeMillis = json.optLong("regTimeMillis", 0L),
            chatHistoryAllowed = json.optBoolean("chatHistoryAllowed", false),
        )

        /**
         * Serialization never throws. If a put fails, the warning is logged and the object is
         * returned holding only the fields written before the failure.
         */
        fun toJSON(): JSONObject {
            val jsonObject = JSONObject()
            try {
                jsonObject.put("channelId", channelId)
                // The enum constant name is written, so it round-trips through
                // ChannelType.getValueOrDefault in the JSON constructor.
                jsonObject.put("type", type.name)
                jsonObject.put("owner", owner)
                jsonObject.put("channelName", channelName)
                jsonObject.put("memberCount", memberCount)
                jsonObject.put("maxMemberCount", maxMemberCount)
                jsonObject.put("regTime", regTime)
                jsonObject.put("regTimeMillis", regTimeMillis)
                jsonObject.put("chatHistoryAllowed", chatHistoryAllowed)
            } catch (e: Exception) {
                LoggerImpl.w("Channel toJSON(e: ${e.message})")
            }
            return jsonObject
        }

        /**
         * This function is used to add a reaction to a specific message in a channel.
         * @param messageId The ID of the message to which the reaction will be added
         * @param type The type of reaction to add
         * @param listener The listener that will be called when the function is completed
         */
        fun addReaction(
            messageId: String,
            type: ReactionType,
            listener: ReactionListener
        ) {
            LoggerImpl.apiCalledLog(TAG, "messageId = $messageId")
            // The null check picks the fallback branch. When the module is absent, the listener
            // still gets exactly one callback, with the library-missing error and the same
            // reaction type it was given.
            if (hiveChat != null)
                hiveChat?.addReaction(this, messageId, type, listener)
            else listener.onResult(getLibraryMissingError(), type)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * This function is used to get the list of chat messages in the channel.
         * @param params
         * The parameters are as follows:
         *  - prevSize: This is the field to get the number of chat messages that have been sent previously.
         *  - nextSize: This is the field to get the number of chat messages that have been sent after.
         *  - messageId: This is the messageId to use as a reference for retrieving messages. It can contain either
         *  the messageId of the most recent chat message that pertains to the channel or
         *  those prior messages.
         *  Within the message id returned, the parameters messageId, prevSize, and nextSize work in tandem.
         *  - order: This is the param to sort the returning chat messages. If it is 'desc' then display from most recent message.
         *  If it is 'asc' then display from oldest message.
         * @param listener The listener that will be called when the function is completed
         */
        fun query(
            params: ChannelMessageListQueryParams,
            listener: ChannelMessageListQueryListener
        ) {
            LoggerImpl.apiCalledLog(TAG, "params = $params")
            // When the module is absent, the listener gets the library-missing error and a null
            // response. Callers must handle a null response on failure.
            if (hiveChat != null)
                hiveChat?.queryChannelMessageList(this, params, listener)
            else listener.onResult(getLibraryMissingError(), null)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * This function is used to remove a reaction to a specific message in a channel.
         * @param messageId The ID of the message to which the reaction will be removed
         * @param type The type of reaction to remove
         * @param listener The listener that will be called when the function is completed
         */
        fun removeReaction(
            messageId: String,
            type: ReactionType,
            listener: ReactionListener
        ) {
            LoggerImpl.apiCalledLog(TAG, "messageId = $messageId")
            // Same fallback shape as addReaction. The listener always hears back once, with the
            // requested type echoed.
            if (hiveChat != null)
                hiveChat?.removeReaction(this, messageId, type, listener)
            else listener.onResult(getLibraryMissingError(), type)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * This function is used to set the translation settings for the channel.
         * @param isEnabled If this value is true, all messages sent to the channel will be translated.
         * @param listener The listener that will be called when the function is completed
         */
        fun setTranslationEnabled(
            isEnabled: Boolean,
            listener: ChannelTranslationSettingListener
        ) {
            LoggerImpl.apiCalledLog(TAG, "isEnabled = $isEnabled")
            // When the module is absent, the listener receives only the library-missing error.
            if (hiveChat != null)
                hiveChat?.setTranslationEnabled(this, isEnabled, listener)
            else listener.onResult(getLibraryMissingError())
            LoggerImpl.apiReturnLog(TAG, "")
        }

    }

    data class Member(
        val playerId: Long,
        val connectedTime: String,
        val connectedTimeMillis: Long,
    ) {

        fun toJSON(): JSONObject {
            val jsonObject = JSONObject()
            try {
                jsonObject.put("playerId", playerId)
                jsonObject.put("connectedTime", connectedTime)
                jsonObject.put("connectedTimeMillis", connectedTimeMillis)
            } catch (e: Exception) {
                LoggerImpl.w("Member toJSON(e: ${e.message})")
            }
            return jsonObject
        }
    }

    data class BlockMember(
        val playerId: Long,
        val blockedTime: String,
        val blockedTimeMillis: Long,
    ) {

        fun toJSON(): JSONObject {
            val jsonObject = JSONObject()
            try {
                jsonObject.put("playerId", playerId)
                jsonObject.put("blockedTime", blockedTime)
                jsonObject.put("blockedTimeMillis", blockedTimeMillis)
            } catch (e: Exception) {
                LoggerImpl.w("BlockMember toJSON(e: ${e.message})")
            }
            return jsonObject
        }
    }

    data class ChannelPage(
        val size: Int,
        val currentPage: Int,
        val totalElements: Int,
        val totalPages: Int
    ) {

        fun toJSON(): JSONObject {
            val jsonObject = JSONObject()
            try {
                jsonObject.put("size", size)
                jsonObject.put("currentPage", currentPage)
                jsonObject.put("totalElements", totalElements)
                jsonObject.put("totalPages", totalPages)
            } catch (e: Exception) {
                LoggerImpl.w("ChannelPage toJSON(e: ${e.message})")
            }
            return jsonObject
        }
    }

    data class ChannelMessage(
        val messageId: String = "",
        val from: Long = 0L,
        val to: String = "",
        val message: String = "",
        val translated: Boolean = false,
        val translatedMessage: String = "",
        val extraData: String = "",
        val timestamp: String = "",
        val timestampMillis: Long = 0L,
        val replyMessageId: String? = null,
        val replyMessage: String? = null,
        val replyExtraData: String? = null,
        val mentionedPlayerIds: ArrayList<Long>? = null,
        val reactions: HashMap<ReactionType, ArrayList<Long>>? = null
    ) {

        fun toJSON(): JSONObject {
            val jsonObject = JSONObject()
            try {
                jsonObject.put("messageId", messageId)
                jsonObject.put("from", from)
                jsonObject.put("to", to)
                jsonObject.put("message", message)
                jsonObject.put("translated", translated)
                jsonObject.put("translatedMessage", translatedMessage)
                jsonObject.put("extraData", extraData)
                jsonObject.put("timestamp", timestamp)
                jsonObject.put("timestampMillis", timestampMillis)
                // Null reply fields are left out entirely instead of being written as JSON null.
                // Readers must treat a missing key as "no reply".
                replyMessageId?.let { jsonObject.put("replyMessageId", it) }
                replyMessage?.let { jsonObject.put("replyMessage", it) }
                replyExtraData?.let { jsonObject.put("replyExtraData", it) }
                // An empty list is still written, as an empty array. Only a null list is omitted.
                mentionedPlayerIds?.let {
                    jsonObject.put("mentionedPlayerIds", JSONArray(it))
                }

                // "reactions" is only written when at least one reaction exists
                reactions?.let { reactions ->
                    JSONObject().apply {
                        reactions.forEach { (key, value) ->
                            put(key.name, JSONArray(value))
                        }
                    }.also {
                        // An empty reactions map produces no "reactions" key, the same as a null
                        // map.
                        if (it.length() > 0)
                            jsonObject.put("reactions", it)
                    }
                }
            } catch (e: Exception) {
                // Any failure leaves a partially filled object; nothing propagates to the caller.
                LoggerImpl.w("ChannelMessage toJSON(e: ${e.message})")
            }
            return jsonObject
        }
    }

    data class DirectMessage(
        val messageId: String = "",
        val from: Long = 0L,
        val to: Long = 0L,
        val message: String = "",
        val extraData: String = "",
        val timestamp: String = "",
        val timestampMillis: Long = 0L,
    ) {

        fun toJSON(): JSONObject {
            val jsonObject = JSONObject()
            try {
                jsonObject.put("messageId", messageId)
                jsonObject.put("from", from)
                jsonObject.put("to", to)
                jsonObject.put("message", message)
                jsonObject.put("extraData", extraData)
                jsonObject.put("timestamp", timestamp)
                jsonObject.put("timestampMillis", timestampMillis)
            } catch (e: Exception) {
                LoggerImpl.w("DirectMessage toJSON(e: ${e.message})")
            }
            return jsonObject
        }
    }

    data class NoticeMessage(
        val from: String = "",
        val message: String = "",
        val timestamp: String = "",
        val timestampMillis: Long = 0L,
    ) {

        fun toJSON(): JSONObject {
            val jsonObject = JSONObject()
            try {
                jsonObject.put("from", from)
                jsonObject.put("message", message)
                jsonObject.put("timestamp", timestamp)
                jsonObject.put("timestampMillis", timestampMillis)
            } catch (e: Exception) {
                LoggerImpl.w("NoticeMessage toJSON(e: ${e.message})")
            }
            return jsonObject
        }
    }

    data class ChannelNoticeMessage(
        val channelId: String = "",
        val from: String = "",
        val message: String = "",
        val timestamp: String = "",
        val timestampMillis: Long = 0L,
    ) {

        fun toJSON(): JSONObject {
            val jsonObject = JSONObject()
            try {
                jsonObject.put("channelId", channelId)
                jsonObject.put("from", from)
                jsonObject.put("message", message)
                jsonObject.put("timestamp", timestamp)
                jsonObject.put("timestampMillis", timestampMillis)
            } catch (e: Exception) {
                LoggerImpl.w("ChannelNoticeMessage toJSON(e: ${e.message})")
            }
            return jsonObject
        }
    }

    data class EnteredMember(
        val channelId: String = "",
        val playerId: Long = 0L,
        val timestamp: String = "",
        val timestampMillis: Long = 0L,
    ) {

        fun toJSON(): JSONObject {
            val jsonObject = JSONObject()
            try {
                jsonObject.put("channelId", channelId)
                jsonObject.put("playerId", playerId)
                jsonObject.put("timestamp", timestamp)
                jsonObject.put("timestampMillis", timestampMillis)
            } catch (e: Exception) {
                LoggerImpl.w("EnteredMember toJSON(e: ${e.message})")
            }
            return jsonObject
        }
    }

    data class ExitedMember(
        val channelId: String = "",
        val playerId: Long = 0L,
        val timestamp: String = "",
        val timestampMillis: Long = 0L,
    ) {

        fun toJSON(): JSONObject {
            val jsonObject = JSONObject()
            try {
                jsonObject.put("channelId", channelId)
                jsonObject.put("playerId", playerId)
                jsonObject.put("timestamp", timestamp)
                jsonObject.put("timestampMillis", timestampMillis)
            } catch (e: Exception) {
                LoggerImpl.w("ExitedMember toJSON(e: ${e.message})")
            }
            return jsonObject
        }
    }

    data class DeletedChannel(
        val channelId: String = "",
        val timestamp: String = "",
        val timestampMillis: Long = 0L,
    ) {

        fun toJSON(): JSONObject {
            val jsonObject = JSONObject()
            try {
                jsonObject.put("channelId", channelId)
                jsonObject.put("timestamp", timestamp)
                jsonObject.put("timestampMillis", timestampMillis)
            } catch (e: Exception) {
                LoggerImpl.w("DeletedChannel toJSON(e: ${e.message})")
            }
            return jsonObject
        }
    }

    data class Reaction(
        val channelId: String = "",
        val messageId: String = "",
        val playerId: Long = 0L,
        val type: ReactionType
    ) {

        fun toJSON(): JSONObject {
            val jsonObject = JSONObject()
            try {
                jsonObject.put("channelId", channelId)
                jsonObject.put("messageId", messageId)
                jsonObject.put("playerId", playerId)
                jsonObject.put("type", type.name)
            } catch (e: Exception) {
                LoggerImpl.w("Reaction toJSON(e: ${e.message})")
            }
            return jsonObject
        }
    }

    data class CreateChannelParams(
        val channelId: String,
        val password: String?,
        val channelName: String,
        val maxMemberCount: Int,
        val type: ChannelType,
        val chatHistoryAllowed: Boolean,
    ) {

        /**
         * Absent string fields become "" and an absent maxMemberCount becomes 0. An unknown "type"
         * falls back to PUBLIC, as in Channel.
         */
        constructor(json: JSONObject) : this(
            channelId = json.optString("channelId"),
            password = json.optString("password"),
            channelName = json.optString("channelName"),
            maxMemberCount = json.optInt("maxMemberCount"),
            type = ChannelType.getValueOrDefault(json.optString("type")),
            chatHistoryAllowed = json.optBoolean("chatHistoryAllowed"),
        )
    }

    data class EnterChannelParams(
        val channelId: String,
        val password: String?
    ) {

        constructor(json: JSONObject) : this(
            channelId = json.optString("channelId"),
            password = json.optString("password")
        )
    }

    data class GetChannelsParams(
        val type: ChannelType? = null,
        val channelId: String? = null,
        val channelName: String? = null,
        val sort: SortType? = null,
        val pageOrder: String? = null,
        val pageSize: Int? = null,
        val pageNumber: Int? = null,
    ) {

        /**
         * Unlike Channel, an unrecognized or absent "type" yields null here, not PUBLIC. "sort"
         * matches SortType values ignoring case and is null when nothing matches. An absent
         * pageSize or pageNumber becomes 0, not null.
         */
        constructor(json: JSONObject) : this(
            type = ChannelType.getValue(json.optString("type")),
            channelId = json.optString("channelId"),
            channelName = json.optString("channelName"),
            sort = SortType.fromValue(json.optString("sort")),
            pageOrder = json.optString("pageOrder"),
            pageSize = json.optInt("pageSize"),
            pageNumber = json.optInt("pageNumber"),
        )
    }

    data class DirectSendMessageParams(
        val toPlayerId: Long,
        val message: String,
        val extraData: String? = null
    ) {

        /**
         * An absent "toPlayerId" becomes 0L. Only extraData can be null; message is "" when
         * absent.
         */
        constructor(json: JSONObject) : this(
            toPlayerId = json.optLong("toPlayerId"),
            message = json.optString("message"),
            extraData = json.optStringOrNull("extraData")
        )
    }

    data class ChannelSendMessageParams(
        val channelId: String,
        val message: String,
        val extraData: String? = null,
        val replyMessageId: String? = null,
        var mentionedPlayerIds: ArrayList<Long>? = null,
    ) {

        constructor(json: JSONObject) : this(
            channelId = json.optString("channelId"),
            message = json.optString("message"),
            extraData = json.optStringOrNull("extraData"),
            replyMessageId = json.optStringOrNull("replyMessageId"),
        ) {
            // Each array entry is read with optLong, so an entry that is not a number becomes 0.
            // For example, [5,"x"] gives [5, 0]. An empty array leaves mentionedPlayerIds null
            // rather than an empty list.
            json.optJSONArray("mentionedPlayerIds")?.let { array ->
                ArrayList<Long>().also { list ->
                    for (i in 0 until array.length())
                        list.add(array.optLong(i))
                }.takeIf { it.size > 0 }?.let { mentionedPlayerIds = it }
            }
        }
    }

    data class ChannelMessageListQueryParams(
        val prevSize: Int? = null,
        val nextSize: Int? = null,
        val messageId: String? = null,
        val order: String? = null
    ) {

        /**
         * has() separates "not given" (null) from "given". A key that is present but not numeric
         * becomes -1. For example, {"prevSize":"a"} gives -1, and {} gives null.
         */
        constructor(json: JSONObject) : this(
            prevSize = if (json.has("prevSize")) json.optInt("prevSize", -1) else null,
            nextSize = if (json.has("nextSize")) json.optInt("nextSize", -1) else null,
            messageId = json.optStringOrNull("messageId"),
            order = json.optStringOrNull("order")
        )
    }

    data class ChannelMessageListQueryResponse(
        val hasNext: Boolean,
        val nextMessageId: String,
        val hasPrev: Boolean,
        val prevMessageId: String,
        val content: ArrayList<ChannelMessage>
    ) {

        /**
         * Unlike the other toJSON methods, this one does not catch. A JSONException from put or
         * from a message reaches the caller.
         */
        @Throws(JSONException::class)
        fun toJSON(): JSONObject {
            val contentArr = JSONArray()
            // Messages are added in list order, so the array keeps the order of content.
            content.forEach {
                contentArr.put(it.toJSON())
            }

            return JSONObject().apply {
                put("hasNext", hasNext)
                put("nextMessageId", nextMessageId)
                put("hasPrev", hasPrev)
                put("prevMessageId", prevMessageId)
                put("content", contentArr)
            }
        }
    }

    interface ChannelMessageListQueryListener {
        fun onResult(result: ResultAPI, response: ChannelMessageListQueryResponse?)
    }

    data class TranslateParams(
        val message: String,
        val sourceLanguage: String = "auto",
        val targetLanguage: ArrayList<String>
    ) {

        /**
         * Absent "message" or "sourceLanguage" become "". The "auto" default applies only when the
         * primary constructor is called without sourceLanguage. An absent "targetLanguage" yields
         * an empty list. A present array keeps one entry per index, with "" for entries that
         * cannot be read as strings.
         */
        constructor(json: JSONObject) : this(
            message = json.optStringOrNull("message") ?: "",
            sourceLanguage = json.optStringOrNull("sourceLanguage") ?: "",
            targetLanguage = ArrayList<String>(
                json.optJSONArray("targetLanguage")?.let {
                    (0 until it.length()).mapNotNull { index ->
                        it.optString(
                            index
                        )
                    }
                } ?: emptyList())
        )
    }

    data class TranslationData(
        val translations: HashMap<String, String>
    )

    interface ConnectListener {
        fun onResult(result: ResultAPI)
    }

    /**
     * Interface to listen user events
     */
    interface UserListener {

        /**
         * Receive direct message.
         * @param message instance of DirectMessage
         */
        fun onDirectMessage(message: DirectMessage)

        /**
         * Receive notice message.
         * @param message instance of NoticeMessage
         */
        fun onNoticeMessage(message: NoticeMessage)
    }

    /**
     * @deprecated This interface is no longer used. Please use [UserListener] instead
     */
    @Deprecated(message="This interface is no longer used. Please use [UserListener] instead")
    interface DirectMessageListener{
        fun onDirectMessage(message: DirectMessage)
    }

    interface DisconnectListener {
        fun onResult(result: ResultAPI)
    }

    interface ConnectionListener {

        /**
         * Called when the user chat server disconnection begins.
         */
        fun onDisconnected()

        /**
         * Called when the user chat server is reconnected
         * @param result ResultAPI instance
         * @param channelIds list of channelIds that the user has rejoined
         * @param failChannelIds list of channelIds that the user cannot rejoined
         */
        fun onReconnected(result: ResultAPI, channelIds: ArrayList<String>, failChannelIds: ArrayList<String>)

        /**
         * Called when the user chat server reconnection starts
         */
        fun onReconnectStarted()

        /**
         * Called when the user chat server connection is established
         */
        fun onConnected()

    }

    interface UnblockMemberListener {
        /**
         * Called when the unblock user is complete
         * @param result ResultAPI instance
         */
        fun onResult(result: ResultAPI)
    }

    interface ReconnectListener {

        /**
         * Called when the reconnection is completed, with the list of channels rejoined and the list of channels that could not be rejoined.
         * If the user needs to update the history of the channel, it should fetch again the history in the callback method.
         * @param result ResultAPI instance
         * @param channelIds list of channelIds that the user has rejoined
         * @param failChannelIds list of channelIds that the user cannot rejoined
         */
        fun onResult(result: ResultAPI, channelIds: ArrayList<String>, failChannelIds: ArrayList<String>)
    }

    interface GetBlockMembersListener {

        /**
         * Get the list of blocked users
         * @param result ResultAPI instance
         * @param blockMembers list of blocked member instance
         */
        fun onResult(result: ResultAPI, blockMembers: ArrayList<BlockMember>)
    }

    interface BlockMemberListener {
        /**
         * Called when the block member user is complete
         * @param result ResultAPI instance
         */
        fun onResult(result: ResultAPI)
    }

    interface GetChannelsListener {
        /**
         * Get the channel list
         * @param result ResultAPI instance
         * @param channels list of channel instance
         * @param channelPage paging information of the channel list
         */
        fun onResult(result: ResultAPI, channels: ArrayList<Channel>, channelPage: ChannelPage?)
    }

    enum class SortType(val value: String) {
        ChannelId("channelId"),
        ChannelName("channelName"),
        RegTime("regTime");

        companion object {
            fun fromValue(value: String): SortType? {
                // Case-insensitive match on the wire value, so "regtime" and "REGTIME" both give
                // RegTime. Locale.US keeps upper-casing independent of the device locale; the
                // Turkish dotless i is the known case where this matters. Returns null when
                // nothing matches.
                return values().find { it.value.uppercase(Locale.US) == value.uppercase(Locale.US) }
            }
        }
    }

    /**
     * The constant names are the wire values, written by Channel.toJSON and read back with
     * valueOf.
     */
    enum class ChannelType {
        PRIVATE,
        PUBLIC,
        GROUP;

        companion object {
            /**
             * Exact, case-sensitive name match. Any other input, including "", returns null
             * instead of throwing.
             */
            @JvmStatic
            fun getValue(name: String): ChannelType? {
                return try {
                    valueOf(name)
                } catch (e: Exception) {
                    null
                }
            }

            /**
             * Same match as getValue, but an unknown name returns the fallback, PUBLIC unless
             * another is given.
             */
            @JvmStatic
            fun getValueOrDefault(
                name: String,
                fallback: ChannelType = PUBLIC
            ): ChannelType {
                return try {
                    valueOf(name)
                } catch (e: Exception) {
                    fallback
                }
            }
        }
    }

    enum class ReactionType {
        Like;

        companion object {
            /**
             * Exact, case-sensitive match. "like" returns null; only "Like" matches.
             */
            @JvmStatic
            fun getValue(name: String): ReactionType? {
                return try {
                    valueOf(name)
                } catch (e: Exception) {
                    null
                }
            }
        }
    }

    interface GetChannelsByUserListener {
        /**
         * Get the channel list of this user
         * @param result ResultAPI instance
         * @param channels list of channel instance
         */
        fun onResult(result: ResultAPI, channels: ArrayList<Channel>)
    }

    interface CreateChannelListener {
        /**
         * Called when the create channel is complete
         * @param result ResultAPI instance
         */
        fun onResult(result: ResultAPI)
    }

    interface DeleteChannelListener {
        /**
         * Called when the delete channel is complete
         * @param result ResultAPI instance
         */
        fun onResult(result: ResultAPI)
    }

    interface GetChannelMembersListener {

        /**
         * The result returned from the chat getChannelMembers API call is the list of users that entered a specific channel.
         * @param result ResultAPI instance
         * @param members list of member instance
         */
        fun onResult(result: ResultAPI, members: ArrayList<Member>)
    }

    interface GetChannelInfoListener {

        /**
         * The getChannelInfo API result returns the channel and a list of members who are in the channel.
         * @param result ResultAPI instance
         * @param channel instance
         * @param members list of member instance
         */
        fun onResult(result: ResultAPI, channel: Channel?, members: ArrayList<Member>)
    }

    interface EnterChannelListener {
        /**
         * Called when the enter channel is complete
         * @param result ResultAPI instance
         */
        fun onResult(result: ResultAPI)
    }

    interface ExitChannelListener {
        /**
         * Called when the exit channel is complete
         * @param result ResultAPI instance
         */
        fun onResult(result: ResultAPI)
    }

    interface ChannelListener {

        /**
         * Called when any users in the channel send a chat message
         * @param message instance of ChannelMessage
         */
        fun onChannelMessage(message: ChannelMessage)

        /**
         * Called when any users enter the channel.
         * @param member instance of EnteredMember
         */
        fun onEnteredMember(member: EnteredMember)

        /**
         * Called when any users exit the channel.
         * @param member instance of ExitedMember
         */
        fun onExitedMember(member: ExitedMember)

        /**
         * Called when the channel is deleted.
         * @param channel instance of DeletedChannel
         */
        fun onDeletedChannel(channel: DeletedChannel)

        /**
         * Receive notice message.
         * @param message instance of ChannelNoticeMessage
         */
        fun onNoticeMessage(message: ChannelNoticeMessage)

        /**
         * Called when the reaction is added.
         * @param reaction instance of Reaction
         */
        fun onAddReaction(reaction: Reaction)

        /**
         * Called when the reaction is removed.
         * @param reaction instance of Reaction
         */
        fun onRemoveReaction(reaction: Reaction)
    }

    interface ChannelSendMessageListener {

        /**
         * Called when the channel send message is complete
         * @param result ResultAPI instance
         * @param retryPrams instance of ChannelSendMessageParams
         */
        fun onResult(result: ResultAPI, retryPrams: Chat.ChannelSendMessageParams)
    }

    interface DirectSendMessageListener {

        /**
         * Called when the DirectSendMessage is complete
         * @param result ResultAPI instance
         * @param retryPrams instance of DirectSendMessageParams
         */
        fun onResult(result: ResultAPI, retryPrams: Chat.DirectSendMessageParams)
    }

    interface ReactionListener {
        /**
         * Called when the Reaction is complete
         * @param result ResultAPI instance
         * @param type the reaction type
         */
        fun onResult(result: ResultAPI, type: ReactionType)
    }

    interface TranslateListener {
        /**
         * Called when the Translate is complete
         * @param result ResultAPI instance
         * @param data instance of TranslationData
         */
        fun onResult(result: ResultAPI, data: TranslationData?)
    }

    interface ChannelTranslationSettingListener {
        /**
         * Called when the ChannelTranslationSetting is complete
         * @param result ResultAPI instance
         */
        fun onResult(result: ResultAPI)
    }

    interface CustomDataListener {
        fun onCustomData(data: String)
    }

    /**
     * The single error value used by every fallback path in this object when the chat module is
     * absent.
     */
    private fun getLibraryMissingError(): ResultAPI {
        return ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveChat")
    }

    /**
     * Add a specific listener for the channel event listener.
     * @param uniqueKey unique key value for the channel event listener
     * @param listener instance of ChannelListener
     */
    @JvmStatic
    fun addChannelListener(uniqueKey: String, listener: ChannelListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("uniqueKey = %s", uniqueKey))
        // Listeners are keyed by uniqueKey. When the module is absent, the registration is dropped
        // and no error is reported.
        hiveChat?.addChannelListener(uniqueKey, listener)
        LoggerImpl.apiReturnLog(Promotion.TAG, "")
    }

    /**
     * Add a specific listener for the connection event listener.
     * @param uniqueKey unique key value for the connection event listener
     * @param listener instance of ConnectionListener
     */
    @JvmStatic
    fun addConnectionListener(uniqueKey: String, listener: ConnectionListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("uniqueKey = %s", uniqueKey))
        // Same as addChannelListener. Nothing is registered and nothing is reported when the
        // module is absent.
        hiveChat?.addConnectionListener(uniqueKey, listener)
        LoggerImpl.apiReturnLog(Promotion.TAG, "")
    }

    @JvmStatic
    fun addCustomDataListener(uniqueKey: String, listener: CustomDataListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("uniqueKey = %s", uniqueKey))
        hiveChat?.addCustomDataListener(uniqueKey, listener)
        LoggerImpl.apiReturnLog(Promotion.TAG, "")
    }

    /**
     * @deprecated This method is no longer used. Please use [UserListener] instead
     */
    @JvmStatic
    @Deprecated(message="This method is no longer used. Please use [UserListener] instead")
    fun addDirectMessageListener(uniqueKey: String, listener: DirectMessageListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("uniqueKey = %s", uniqueKey))
        hiveChat?.addDirectMessageListener(uniqueKey, listener)
        LoggerImpl.apiReturnLog(Promotion.TAG, "")
    }

    /**
     * Add a specific user listener for the user event listener.
     * @param uniqueKey unique key value for the user event listener
     * @param listener instance of UserListener
     */
    @JvmStatic
    fun addUserListener(uniqueKey: String, listener: UserListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("uniqueKey = %s", uniqueKey))
        hiveChat?.addUserListener(uniqueKey, listener)
        LoggerImpl.apiReturnLog(Promotion.TAG, "")
    }

    /**
     * User blocked
     * @param blockPlayerId playerId
     * @param listener blockMemberListener
     */
    @JvmStatic
    fun blockMember(blockPlayerId: Long, listener: BlockMemberListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("blockPlayerId = %s", blockPlayerId))
        // The elvis branch runs when hiveChat is null, so the listener is told about the missing
        // module instead of never being called.
        hiveChat?.blockMember(blockPlayerId, listener) ?: listener.onResult(getLibraryMissingError())
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Connect to the chat server.
     * @param extraData extra data
     * @param listener The listener that will be called when the function is completed
     * @deprecated This method is no longer used. Please use [connect(listener: ConnectListener)] instead
     */
    @Deprecated(message="This method is no longer used. Please use [connect(listener: ConnectListener)] instead")
    @JvmStatic
    fun connect(extraData: String?, listener: ConnectListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("extraData = %s", extraData))
        LoggerImpl.w("This method is no longer used. Please use [connect(listener: ConnectListener)] instead")
        // extraData is only logged. It is not passed on, and the call behaves exactly like
        // connect(listener).
        hiveChat?.connect(listener) ?: listener.onResult(getLibraryMissingError())
        LoggerImpl.apiReturnLog(Promotion.TAG, "")
    }

    /**
     * Register a new chat channel to the server.
     * @param params
     * The parameters are as follows:
     * - channelId: Channel to register
     * - password: Password of the channel
     * - channelName: Name of the channel to register
     * - maxMemberCount: Maximum number of members that can simultaneously join a channel
     * - type: Channel type
     * - chatHistoryAllowed: Configures whether the history of chat messages can be accessed through [Channel.query].
     * @param listener The listener that will be called when the function is completed
     */
    @JvmStatic
    fun createChannel(params: CreateChannelParams, listener: CreateChannelListener) {
        // the channel password is masked in the log
        LoggerImpl.apiCalledLog(TAG, String.format("params = %s", params.copy(password = params.password?.let { "****" }).toString()))
        // The unmasked params are what is forwarded. Only the logged copy has its password
        // replaced.
        hiveChat?.createChannel(params, listener) ?: listener.onResult(getLibraryMissingError())
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Delete pre-registered chat channels.
     * @param channelId Channel to delete
     * @param listener The listener that will be called when the function is completed
     */
    @JvmStatic
    fun deleteChannel(channelId: String, listener: DeleteChannelListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("channelId = %s", channelId))
        hiveChat?.deleteChannel(channelId, listener) ?: listener.onResult(getLibraryMissingError())
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Disconnect to the chat server.
     * @param listener The listener that will be called when the function is completed
     */
    @JvmStatic
    fun disconnect(listener: DisconnectListener) {
        LoggerImpl.apiCalledLog(TAG, "")
        hiveChat?.disconnect(listener) ?: listener.onResult(getLibraryMissingError())
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Enter the chat channel on the server.
     * @param params
     * The parameters are as follows:
     * - channelId: Channel to join
     * - password: Password required for private channels
     * @param listener The listener that will be called when the function is completed
     */
    @JvmStatic
    fun enterChannel(params: EnterChannelParams, listener: EnterChannelListener) {
        // the channel password is masked in the log
        LoggerImpl.apiCalledLog(TAG, String.format("params = %s", params.copy(password = params.password?.let { "****" }).toString()))
        // As with createChannel, the real password is forwarded and only the log shows it masked.
        hiveChat?.enterChannel(params, listener) ?: listener.onResult(getLibraryMissingError())
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Exit the channel on the server that a user has joined.
     * @param channelId Channel ID to exit
     * @param listener The listener that will be called when the function is completed
     */
    @JvmStatic
    fun exitChannel(channelId: String, listener: ExitChannelListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("channelId = %s", channelId))
        hiveChat?.exitChannel(channelId, listener) ?: listener.onResult(getLibraryMissingError())
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Get the blocked user list.
     * @param listener The listener that will be called when the function is completed
     */
    @JvmStatic
    fun getBlockMembers(listener: GetBlockMembersListener) {
        LoggerImpl.apiCalledLog(TAG, "")
        // On the fallback path the listener gets an empty list, never null, so callers can iterate
        // it without a check.
        hiveChat?.getBlockMembers(listener) ?: listener.onResult(getLibraryMissingError(), arrayListOf())
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Returns the channel and a list of members who are in the channel.
     * @param channelId Channel ID to retrieve
     * @param listener The listener that will be called when the function is completed
     */
    @JvmStatic
    fun getChannelInfo(channelId: String, listener: GetChannelInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("channelId = %s", channelId))
        // The fallback passes a null channel and an empty member list.
        hiveChat?.getChannelInfo(channelId, listener) ?: listener.onResult(getLibraryMissingError(), null, arrayListOf())
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Returns a list of members who are in the channel.
     * @param channelId Channel ID to retrieve a list of users that are currently in a channel
     * @param listener The listener that will be called when the function is completed
     */
    @JvmStatic
    fun getChannelMembers(channelId: String, listener: GetChannelMembersListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("channelId = %s", channelId))
        hiveChat?.getChannelMembers(channelId, listener) ?: listener.onResult(getLibraryMissingError(), arrayListOf())
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Returns the list of registered channels on the server.
     * @param params
     * The parameters are as follows:
     * - type: Channel type to filter by
     * - pageNumber: When requesting over multiple pages, specifies the page to request
     * - pageSize: The maximum number of channel data entries to return in one API call.
     * All additional channels will be delivered using the pageNumber parameter.
     * - pageOrder: Set to desc to return channels by descending registration time and asc to return by ascending registration time.
     * - sort: Specifies the sort key
     * @param listener The listener that will be called when the function is completed
     */
    @JvmStatic
    fun getChannels(params: GetChannelsParams?, listener: GetChannelsListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("params = %s", params))
        // params may be null. It is forwarded as is, and the fallback supplies an empty list and a
        // null page.
        hiveChat?.getChannels(params, listener)
            ?: listener.onResult(getLibraryMissingError(), arrayListOf(), null)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * This API is used to retrieve the list of channels that are in user's created or joined.
     * @param listener The listener that will be called when the function is completed
     */
    @JvmStatic
    fun getChannelsByUser(listener: GetChannelsByUserListener) {
        LoggerImpl.apiCalledLog(TAG, "")
        hiveChat?.getChannelsByUser(listener)
            ?: listener.onResult(getLibraryMissingError(), arrayListOf())
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * To check if the hive user has a connected session to the chat server.
     * @return boolean value
     */
    @JvmStatic
    fun isConnected(): Boolean {
        LoggerImpl.apiCalledLog(TAG, "")
        // Reports false when the module is absent, the same as a disconnected session.
        val result = hiveChat?.isConnected() ?: false
        LoggerImpl.apiReturnLog(TAG, "result = $result")
        return result
    }

    /**
     * Attempt to reconnect to the chat server programmatically.
     * @param listener The listener that will be called when the function is completed
     */
    @JvmStatic
    fun reconnect(listener: ReconnectListener) {
        LoggerImpl.apiCalledLog(TAG, "")
        // The fallback reports the error with empty rejoined and failed channel lists.
        hiveChat?.reconnect(listener)
            ?: listener.onResult(getLibraryMissingError(), arrayListOf(), arrayListOf())
        LoggerImpl.apiReturnLog(Promotion.TAG, "")
    }

    /**
     * Removes the registered listener that meets the conditions.
     * @param uniqueKey unique key value for the channel event listener
     */
    @JvmStatic
    fun removeChannelListener(uniqueKey: String) {
        LoggerImpl.apiCalledLog(TAG, String.format("uniqueKey = %s", uniqueKey))
        // Removing by a key that was never added is passed straight through. When the module is
        // absent, the call does nothing.
        hiveChat?.removeChannelListener(uniqueKey)
        LoggerImpl.apiReturnLog(Promotion.TAG, "")
    }

    /**
     * Removes the registered listener that meets the conditions.
     * @param uniqueKey unique key value for the connection event listener
     */
    @JvmStatic
    fun removeConnectionListener(uniqueKey: String) {
        LoggerImpl.apiCalledLog(TAG, String.format("uniqueKey = %s", uniqueKey))
        hiveChat?.removeConnectionListener(uniqueKey)
        LoggerImpl.apiReturnLog(Promotion.TAG, "")
    }

    @JvmStatic
    fun removeCustomDataListener(uniqueKey: String) {
        LoggerImpl.apiCalledLog(TAG, String.format("uniqueKey = %s", uniqueKey))
        hiveChat?.removeCustomDataListener(uniqueKey)
        LoggerImpl.apiReturnLog(Promotion.TAG, "")
    }

    /**
     * @deprecated This method is no longer used. Please use [UserListener] instead
     */
    @JvmStatic
    @Deprecated(message="This method is no longer used. Please use [UserListener] instead")
    fun removeDirectMessageListener(uniqueKey: String) {
        LoggerImpl.apiCalledLog(TAG, String.format("uniqueKey = %s", uniqueKey))
        hiveChat?.removeDirectMessageListener(uniqueKey)
        LoggerImpl.apiReturnLog(Promotion.TAG, "")
    }

    /**
     * Removes the registered UserListener that meets the conditions.
     * @param uniqueKey unique key value for the user event listener
     */
    @JvmStatic
    fun removeUserListener(uniqueKey: String) {
        LoggerImpl.apiCalledLog(TAG, String.format("uniqueKey = %s", uniqueKey))
        hiveChat?.removeUserListener(uniqueKey)
        LoggerImpl.apiReturnLog(Promotion.TAG, "")
    }

    /**
     * Send a chat message to the channel you entered.
     * This element is an addition and can replace a message with an extra message. End-user (Server) does not concern what is contained in this data.
     * @param params
     * The parameters are as follows:
     * - channelId: Currently entered channel ID
     * - message: Message to send
     * - extraData: Sent along with the message, can be used to send JSON data
     * - replyMessageId: MessageId for content to reply to
     * - mentionedPlayerIds: List of playerIds to include in Mention
     */
    @JvmStatic
    fun sendMessage(params: ChannelSendMessageParams) {
        LoggerImpl.apiCalledLog(TAG, "")
        // There is no listener here, so there is no fallback path. When the module is absent, the
        // call does nothing.
        hiveChat?.sendMessage(params)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * This function is used to send a request to translate a message.
     * @param params
     * The parameters are as follows:
     * - message: The message to be translated
     * - targetLanguage: List of target languages to translate to
     * - sourceLanguage: This value can be set as a default of 'auto'
     * @param listener The listener that will be called when the function is completed
     */
    @JvmStatic
    fun translate(params: TranslateParams, listener: TranslateListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("params = %s", params))
        hiveChat?.translate(params, listener) ?: listener.onResult(getLibraryMissingError(), null)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * User unblocked
     * @param blockPlayerId playerId
     * @param listener unblockMemberListener
     */
    @JvmStatic
    fun unblockMember(blockPlayerId: Long, listener: UnblockMemberListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("blockPlayerId = %s", blockPlayerId))
        hiveChat?.unblockMember(blockPlayerId, listener) ?: listener.onResult(getLibraryMissingError())
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Send a chat message to the channel you entered.
     * This element is an addition and can replace a message with an extra message. End-user (Server) does not concern what is contained in this data.
     * @param params instance of ChannelSendMessageParams()
     * The parameters are as follows:
     * - channelId: Currently entered channel ID
     * - message: Message to send
     * - extraData: Sent along with the message, can be used to send JSON data
     * - replyMessageId: MessageId for content to reply to
     * - mentionedPlayerIds: List of playerIds to include in Mention
     * @param listener The listener that will be called when the function is completed
     */
    @JvmStatic
    fun sendMessage(params: ChannelSendMessageParams, listener: ChannelSendMessageListener) {
        LoggerImpl.apiCalledLog(TAG, "")
        // The original params are handed back with the result so the caller can resend the same
        // message.
        hiveChat?.sendMessage(params, listener) ?: listener.onResult(getLibraryMissingError(),  params)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Connect to the chat server.
     * @param listener The listener that will be called when the function is completed
     */
    @JvmStatic
    fun connect(listener: ConnectListener) {
        LoggerImpl.apiCalledLog(TAG, "")
        // The same call path as the deprecated connect overload.
        hiveChat?.connect(listener) ?: listener.onResult(getLibraryMissingError())
        LoggerImpl.apiReturnLog(Promotion.TAG, "")
    }

    /**
     * Send a direct message to the specified player.
     * This element is an addition and can replace a message with an extra message. End-user (Server) does not concern what is contained in this data.
     * @param params instance of DirectSendMessageParams()
     * The parameters are as follows:
     * - toPlayerId: Target player id
     * - message: Message to send
     * - extraData: Sent along with the message, can be used to send JSON data
     */
    @JvmStatic
    fun sendMessage(params: DirectSendMessageParams) {
        LoggerImpl.apiCalledLog(TAG, "")
        // As with the channel overload without a listener, nothing happens when the module is
        // absent.
        hiveChat?.sendMessage(params)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Send a direct message to the specified player.
     * This element is an addition and can replace a message with an extra message. End-user (Server) does not concern what is contained in this data.
     * @param params instance of DirectSendMessageParams()
     * The parameters are as follows:
     * - toPlayerId: Target player id
     * - message: Message to send
     * - extraData: Sent along with the message, can be used to send JSON data
     * @param listener The listener that will be called when the function is completed
     */
    @JvmStatic
    fun sendMessage(params: DirectSendMessageParams, listener: DirectSendMessageListener) {
        LoggerImpl.apiCalledLog(TAG, "")
        // On the fallback path the params are returned unchanged for a retry.
        hiveChat?.sendMessage(params, listener) ?: listener.onResult(getLibraryMissingError(), params)
        LoggerImpl.apiReturnLog(TAG, "")
    }
}
