/*
 * Declares the chat module's contract, registered under the HiveChat class name. Most calls answer
 * through a listener object of their own type. Each of the five add-listener calls registers under
 * a caller-chosen unique key, and its remove call takes only that key.
 */
package com.galvivo.module.interfaces

import com.galvivo.Chat
import com.galvivo.module.HiveModule

/**
 * One member per Chat call. The channel calls take the Channel they were made on as the first
 * argument.
 */
interface HiveChat : HiveModule {
    override fun getHiveModuleName(): String = HiveChat::class.java.name

    /**
     * Reactions are added and removed on a message by its id and a ReactionType.
     */
    fun addReaction(channel: Chat.Channel, messageId: String, type: Chat.ReactionType, listener: Chat.ReactionListener)

    fun queryChannelMessageList(
        channel: Chat.Channel,
        params: Chat.ChannelMessageListQueryParams,
        listener: Chat.ChannelMessageListQueryListener
    )

    fun removeReaction(channel: Chat.Channel, messageId: String, type: Chat.ReactionType, listener: Chat.ReactionListener)

    fun setTranslationEnabled(channel: Chat.Channel, isEnabled: Boolean, listener: Chat.ChannelTranslationSettingListener)

    /**
     * The key names the registration, so removeChannelListener with the same key undoes it.
     */
    fun addChannelListener(uniqueKey: String, listener: Chat.ChannelListener)

    fun addConnectionListener(uniqueKey: String, listener: Chat.ConnectionListener)

    fun addCustomDataListener(uniqueKey: String, listener: Chat.CustomDataListener)

    fun addDirectMessageListener(uniqueKey: String, listener: Chat.DirectMessageListener)

    fun addUserListener(uniqueKey: String, listener: Chat.UserListener)

    /**
     * blockMember and unblockMember both take the other player's id as a Long.
     */
    fun blockMember(blockPlayerId: Long, listener: Chat.BlockMemberListener)

    fun connect(listener: Chat.ConnectListener)

    fun createChannel(params: Chat.CreateChannelParams, listener: Chat.CreateChannelListener)

    fun deleteChannel(channelId: String, listener: Chat.DeleteChannelListener)

    fun disconnect(listener: Chat.DisconnectListener)

    fun enterChannel(params: Chat.EnterChannelParams, listener: Chat.EnterChannelListener)

    fun exitChannel(channelId: String, listener: Chat.ExitChannelListener)

    fun getBlockMembers(listener: Chat.GetBlockMembersListener)

    fun getChannelInfo(channelId: String, listener: Chat.GetChannelInfoListener)

    fun getChannelMembers(channelId: String, listener: Chat.GetChannelMembersListener)

    /**
     * params may be null.
     */
    fun getChannels(params: Chat.GetChannelsParams?, listener: Chat.GetChannelsListener)

    fun getChannelsByUser(listener: Chat.GetChannelsByUserListener)

    /**
     * Answers directly, unlike the listener-based calls.
     */
    fun isConnected(): Boolean

    fun reconnect(listener: Chat.ReconnectListener)

    fun removeChannelListener(uniqueKey: String)

    fun removeConnectionListener(uniqueKey: String)

    fun removeCustomDataListener(uniqueKey: String)

    fun removeDirectMessageListener(uniqueKey: String)

    fun removeUserListener(uniqueKey: String)

    /**
     * sendMessage comes in four overloads, channel or direct params, each with or without a
     * listener; without one the caller gets no result.
     */
    fun sendMessage(params: Chat.ChannelSendMessageParams)

    fun sendMessage(params: Chat.ChannelSendMessageParams, listener: Chat.ChannelSendMessageListener)

    fun sendMessage(params: Chat.DirectSendMessageParams)

    fun sendMessage(params: Chat.DirectSendMessageParams, listener: Chat.DirectSendMessageListener)

    fun translate(params: Chat.TranslateParams, listener: Chat.TranslateListener)

    fun unblockMember(blockPlayerId: Long, listener: Chat.UnblockMemberListener)
}
