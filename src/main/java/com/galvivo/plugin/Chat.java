/*
 * Translates engine requests, each named by a method string with JSON parameters, into calls on
 * com.galvivo.Chat, and turns the outcomes into JSON strings for the engine. executeNative is the
 * entry point. It answers isConnected at once and queues every other method onto the most recent
 * activity's UI thread. One-shot operations build their reply with HivePlugin.createResponse
 * inside the listener they pass to the chat SDK. Persistent listeners build theirs with
 * createEventResponse and are registered and removed under the caller's uniqueKey. Every reply,
 * immediate or later, is delivered through the single ICallEngine held by the instance to the
 * targetObject named in that request.
 */
package com.galvivo.plugin;

import android.text.TextUtils;

import com.galvivo.HiveActivity;
import com.galvivo.Logger;
import com.galvivo.ResultAPI;
import com.galvivo.Chat.BlockMember;
import com.galvivo.Chat.BlockMemberListener;
import com.galvivo.Chat.Channel;
import com.galvivo.Chat.ChannelListener;
import com.galvivo.Chat.ChannelMessage;
import com.galvivo.Chat.ChannelMessageListQueryListener;
import com.galvivo.Chat.ChannelMessageListQueryParams;
import com.galvivo.Chat.ChannelNoticeMessage;
import com.galvivo.Chat.ChannelSendMessageListener;
import com.galvivo.Chat.ChannelSendMessageParams;
import com.galvivo.Chat.ChannelTranslationSettingListener;
import com.galvivo.Chat.ConnectListener;
import com.galvivo.Chat.ConnectionListener;
import com.galvivo.Chat.CreateChannelListener;
import com.galvivo.Chat.CreateChannelParams;
import com.galvivo.Chat.CustomDataListener;
import com.galvivo.Chat.DeleteChannelListener;
import com.galvivo.Chat.DeletedChannel;
import com.galvivo.Chat.DirectMessage;
import com.galvivo.Chat.DirectMessageListener;
import com.galvivo.Chat.DirectSendMessageListener;
import com.galvivo.Chat.DirectSendMessageParams;
import com.galvivo.Chat.DisconnectListener;
import com.galvivo.Chat.EnterChannelListener;
import com.galvivo.Chat.EnterChannelParams;
import com.galvivo.Chat.EnteredMember;
import com.galvivo.Chat.ExitChannelListener;
import com.galvivo.Chat.ExitedMember;
import com.galvivo.Chat.GetBlockMembersListener;
import com.galvivo.Chat.GetChannelInfoListener;
import com.galvivo.Chat.GetChannelMembersListener;
import com.galvivo.Chat.GetChannelsByUserListener;
import com.galvivo.Chat.GetChannelsListener;
import com.galvivo.Chat.GetChannelsParams;
import com.galvivo.Chat.Member;
import com.galvivo.Chat.NoticeMessage;
import com.galvivo.Chat.Reaction;
import com.galvivo.Chat.ReactionListener;
import com.galvivo.Chat.ReactionType;
import com.galvivo.Chat.ReconnectListener;
import com.galvivo.Chat.TranslateListener;
import com.galvivo.Chat.TranslateParams;
import com.galvivo.Chat.UnblockMemberListener;
import com.galvivo.Chat.UserListener;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridges engine calls, written as a method name plus JSON parameters, to com.galvivo.Chat. Results
 * and events are sent back as JSON strings to targetObject through ICallEngine.
 */
public class Chat {

    /**
     * The only route from SDK callbacks back to the engine; every listener created below captures
     * it, so it must stay valid for as long as any registered listener can fire.
     */
    private final ICallEngine callEngine;

    /**
     * The engine handle is stored as given and is never replaced, so all requests served by this
     * instance report to the same engine.
     */
    public Chat(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * The listener echoes the original request through createResponse so the engine can match the
     * reply to its call. The method returns "" right away, and the outcome arrives only when the
     * SDK invokes the listener.
     */
    public String connect(String targetObject, JSONObject jsonParam) {
        ConnectListener listener = result -> callEngine.callEngine(
                targetObject,
                HivePlugin.createResponse(result, jsonParam).toString()
        );
        // No parameters are read from jsonParam here; it is captured only to build the reply.
        com.galvivo.Chat.connect(listener);
        return "";
    }

    /**
     * The reply carries two string arrays beside the result, one for channel ids and one for
     * failed channel ids, as passed by the SDK to the listener.
     */
    public String reconnect(String targetObject, JSONObject jsonParam) {
        ReconnectListener listener = (result, channelIds, failChannelIds) -> {
            JSONObject response = HivePlugin.createResponse(result, jsonParam);
            // Both arrays share one try block. If channelIds is null the loop throws, the
            // exception is swallowed and neither array is added, but the reply is still sent with
            // the result fields alone.
            try
            {
                JSONArray jsonChannelIds = new JSONArray();
                for (String channelId: channelIds) {
                    jsonChannelIds.put(channelId);
                }
                response.put("channelIds", jsonChannelIds);

                JSONArray jsonFailChannelIds = new JSONArray();
                for (String channelId: failChannelIds) {
                    jsonFailChannelIds.put(channelId);
                }
                response.put("failChannelIds", jsonFailChannelIds);
            } catch (Exception e) {}

            // Sent outside the try, so the engine always receives a reply once the listener runs,
            // even when building the arrays failed partway.
            callEngine.callEngine(
                    targetObject,
                    response.toString()
            );
        };
        com.galvivo.Chat.reconnect(listener);
        return "";
    }

    /**
     * Same shape as connect: no inputs are read, and only the SDK result is echoed back with the
     * request fields.
     */
    public String disconnect(String targetObject, JSONObject jsonParam) {
        DisconnectListener listener = result -> callEngine.callEngine(
                targetObject,
                HivePlugin.createResponse(result, jsonParam).toString()
        );
        com.galvivo.Chat.disconnect(listener);
        return "";
    }

    /**
     * Sends a channel message built from the JSON text under "params". Whether the engine hears
     * back depends on whether the request carries a uniqueKey.
     */
    public String sendMessageWithChannelSendMessageParams(String targetObject, JSONObject jsonParam) {
        // optString yields "" when "params" is absent. new JSONObject("") throws, so a missing or
        // malformed value falls through to the empty-object branch and a params object is still
        // built.
        String params = jsonParam.optString("params");
        JSONObject jsonSendMessageParams;
        try
        {
            jsonSendMessageParams = new JSONObject(params);
        }
        catch (Exception e)
        {
            jsonSendMessageParams = new JSONObject();
        }
        // The params object is constructed from whatever JSON survived parsing. An empty object is
        // passed on as is, and any validation is left to the SDK.
        ChannelSendMessageParams sendMessageParams = new ChannelSendMessageParams(jsonSendMessageParams);

        // The key doubles as the correlation id copied into the reply, which lets the engine tell
        // apart several sends in flight.
        String uniqueKey = jsonParam.optString("uniqueKey");

        // Without a key the send is fire-and-forget: no listener is attached, so the engine gets
        // no callback for this message.
        if (TextUtils.isEmpty(uniqueKey)) {
            com.galvivo.Chat.sendMessage(sendMessageParams);
        } else {
            // The listener's messageParams argument is not used; only the result and the captured
            // uniqueKey go into the reply.
            ChannelSendMessageListener listener = (result, messageParams) -> {
                JSONObject response = HivePlugin.createResponse(result, jsonParam);
                try
                {
                    // Set explicitly after createResponse, so the reply carries the same key the
                    // engine supplied. For example, a request with uniqueKey "k1" yields a reply
                    // whose "uniqueKey" is "k1".
                    response.put("uniqueKey", uniqueKey);
                } catch (Exception e) {}
                callEngine.callEngine(
                        targetObject,
                        response.toString()
                );
            };
            com.galvivo.Chat.sendMessage(sendMessageParams, listener);
        }
        return "";
    }

    /**
     * Mirrors the channel variant, but builds DirectSendMessageParams and attaches a
     * DirectSendMessageListener. Parsing fallback and uniqueKey handling are the same.
     */
    public String sendMessageWithDirectSendMessageParams(String targetObject, JSONObject jsonParam) {
        String params = jsonParam.optString("params");
        JSONObject jsonSendMessageParams;
        try
        {
            jsonSendMessageParams = new JSONObject(params);
        }
        catch (Exception e)
        {
            jsonSendMessageParams = new JSONObject();
        }
        DirectSendMessageParams sendMessageParams = new DirectSendMessageParams(jsonSendMessageParams);
        String uniqueKey = jsonParam.optString("uniqueKey");

        // With an empty key the direct message goes out with no listener, so no reply is ever sent
        // for it.
        if (TextUtils.isEmpty(uniqueKey)) {
            com.galvivo.Chat.sendMessage(sendMessageParams);
        } else {
            DirectSendMessageListener listener = (result, messageParams) -> {
                JSONObject response = HivePlugin.createResponse(result, jsonParam);
                try
                {
                    response.put("uniqueKey", uniqueKey);
                } catch (Exception e) {}
                callEngine.callEngine(
                        targetObject,
                        response.toString()
                );
            };
            com.galvivo.Chat.sendMessage(sendMessageParams, listener);
        }
        return "";
    }

    /**
     * The only synchronous query. The boolean is returned straight to the caller as a JSON string,
     * and callEngine is not invoked.
     */
    public String isConnected(String targetObject, JSONObject jsonParam) {
        boolean isConnected = com.galvivo.Chat.isConnected();
        // A null result is passed because nothing asynchronous has completed; the response carries
        // only the request fields plus "isConnected".
        JSONObject response = HivePlugin.createResponse(null, jsonParam);
        try
        {
            response.put("isConnected", isConnected);
        } catch (Exception e) {}
        return response.toString();
    }

    /**
     * Builds the envelope for repeated listener events, unlike createResponse, which is used for
     * one-time results. It copies class, method and uniqueKey from the registering request and
     * adds the event name, so the engine can route each event to the listener that asked for it.
     */
    private JSONObject createEventResponse(String event, ResultAPI result, JSONObject jsonParam) {
        JSONObject response = new JSONObject();
        try
        {
            // optString turns missing request fields into "", so the keys are always present in
            // the event even when the registration omitted them.
            response.put("class", jsonParam.optString("class"));
            response.put("method", jsonParam.optString("method"));
            response.put("event", event);
            response.put("uniqueKey", jsonParam.optString("uniqueKey"));
            // Only onReconnected supplies a result; the other events pass null, and their
            // envelopes then have no "resultAPI" key.
            if (result != null) {
                response.put("resultAPI", result.toJson());
            }
        } catch (Exception e) {}
        return response;
    }

    /**
     * Registers one listener for the four connection events under the request's uniqueKey. Each
     * event fires a separate reply to the same targetObject for as long as the registration lasts.
     */
    public String addConnectionListener(String targetObject, JSONObject jsonParam) {
        // The anonymous listener captures targetObject and jsonParam, so every later event reuses
        // the original registration's class, method and key.
        ConnectionListener listener = new ConnectionListener() {
            @Override
            public void onConnected() {
                JSONObject response = createEventResponse("onConnected", null, jsonParam);
                callEngine.callEngine(
                        targetObject,
                        response.toString()
                );
            }

            @Override
            public void onReconnectStarted() {
                JSONObject response = createEventResponse("onReconnectStarted", null, jsonParam);
                callEngine.callEngine(
                        targetObject,
                        response.toString()
                );
            }

            // Same payload as the reconnect reply, but wrapped in an event envelope carrying
            // "onReconnected" and the SDK result.
            @Override
            public void onReconnected(ResultAPI result, ArrayList<String> channelIds, ArrayList<String> failChannelIds) {
                JSONObject response = createEventResponse("onReconnected", result, jsonParam);
                // A null list makes the loop throw. The exception is swallowed, the arrays are
                // left out, and the event is still delivered.
                try
                {
                    JSONArray jsonChannelIds = new JSONArray();
                    for (String channelId: channelIds) {
                        jsonChannelIds.put(channelId);
                    }
                    response.put("channelIds", jsonChannelIds);

                    JSONArray jsonFailChannelIds = new JSONArray();
                    for (String channelId: failChannelIds) {
                        jsonFailChannelIds.put(channelId);
                    }
                    response.put("failChannelIds", jsonFailChannelIds);
                } catch (Exception e) {}

                callEngine.callEngine(
                        targetObject,
                        response.toString()
                );
            }

            @Override
            public void onDisconnected() {
                JSONObject response = createEventResponse("onDisconnected", null, jsonParam);
                callEngine.callEngine(
                        targetObject,
                        response.toString()
                );
            }
        };

        // The uniqueKey is the handle for removal. removeConnectionListener must be called with
        // the same key to stop these callbacks.
        com.galvivo.Chat.addConnectionListener(jsonParam.optString("uniqueKey"), listener);
        return "";
    }

    /**
     * Forwards seven channel events. Each one converts its SDK object with toJSON and puts it
     * under a key that depends on the event kind: "member", "channel", "message" or "reaction".
     */
    public String addChannelListener(String targetObject, JSONObject jsonParam) {
        ChannelListener listener = new ChannelListener() {
            @Override
            public void onEnteredMember(EnteredMember entered) {
                JSONObject response = createEventResponse("onEnteredMember", null, jsonParam);
                try
                {
                    // If toJSON throws or entered is null, the exception is swallowed and the
                    // event is sent without a "member" field.
                    response.put("member", entered.toJSON());
                } catch (Exception e) {}
                callEngine.callEngine(
                        targetObject,
                        response.toString()
                );
            }

            @Override
            public void onExitedMember(ExitedMember exited) {
                JSONObject response = createEventResponse("onExitedMember", null, jsonParam);
                try
                {
                    response.put("member", exited.toJSON());
                } catch (Exception e) {}
                callEngine.callEngine(
                        targetObject,
                        response.toString()
                );
            }

            @Override
            public void onDeletedChannel(DeletedChannel deleted) {
                JSONObject response = createEventResponse("onDeletedChannel", null, jsonParam);
                try
                {
                    response.put("channel", deleted.toJSON());
                } catch (Exception e) {}
                callEngine.callEngine(
                        targetObject,
                        response.toString()
                );
            }

            @Override
            public void onNoticeMessage(ChannelNoticeMessage noticeMessage) {
                JSONObject response = createEventResponse("onNoticeMessage", null, jsonParam);
                try
                {
                    response.put("message", noticeMessage.toJSON());
                } catch (Exception e) {}
                callEngine.callEngine(
                        targetObject,
                        response.toString()
                );
            }

            @Override
            public void onChannelMessage(ChannelMessage message) {
                JSONObject response = createEventResponse("onChannelMessage", null, jsonParam);
                try
                {
                    response.put("message", message.toJSON());
                } catch (Exception e) {}
                callEngine.callEngine(
                        targetObject,
                        response.toString()
                );
            }

            @Override
            public void onAddReaction(Reaction reaction) {
                JSONObject response = createEventResponse("onAddReaction", null, jsonParam);
                try
                {
                    response.put("reaction", reaction.toJSON());
                } catch (Exception e) {}
                callEngine.callEngine(
                        targetObject,
                        response.toString()
                );
            }

            @Override
            public void onRemoveReaction(Reaction reaction) {
                JSONObject response = createEventResponse("onRemoveReaction", null, jsonParam);
                try
                {
                    response.put("reaction", reaction.toJSON());
                } catch (Exception e) {}
                callEngine.callEngine(
                        targetObject,
                        response.toString()
                );
            }
        };
        // Stored under uniqueKey; removeChannelListener with the same key is what stops these
        // events.
        com.galvivo.Chat.addChannelListener(jsonParam.optString("uniqueKey"), listener);
        return "";
    }

    /**
     * Forwards each incoming direct message as an "onDirectMessage" event, with the message's JSON
     * under "message".
     */
    public String addDirectMessageListener(String targetObject, JSONObject jsonParam) {
        DirectMessageListener listener = new DirectMessageListener() {
            @Override
            public void onDirectMessage(DirectMessage message) {
                JSONObject response = createEventResponse("onDirectMessage", null, jsonParam);
                try
                {
                    response.put("message", message.toJSON());
                } catch (Exception ignored) {}
                callEngine.callEngine(
                        targetObject,
                        response.toString()
                );
            }
        };
        com.galvivo.Chat.addDirectMessageListener(jsonParam.optString("uniqueKey"), listener);
        return "";
    }

    /**
     * Covers the same direct-message event as addDirectMessageListener plus user notices. The two
     * registrations are independent, so registering both produces two events per direct message if
     * the SDK notifies both listeners.
     */
    public String addUserListener(String targetObject, JSONObject jsonParam) {
        UserListener listener = new UserListener() {
            @Override
            public void onDirectMessage(DirectMessage message) {
                JSONObject response = createEventResponse("onDirectMessage", null, jsonParam);
                try
                {
                    response.put("message", message.toJSON());
                } catch (Exception ignored) {}
                callEngine.callEngine(
                        targetObject,
                        response.toString()
                );
            }

            // NoticeMessage here differs from ChannelNoticeMessage in addChannelListener, but both
            // reach the engine with the same event name, "onNoticeMessage". The engine tells them
            // apart only by the class and method copied from the registering request.
            @Override
            public void onNoticeMessage(NoticeMessage message) {
                JSONObject response = createEventResponse("onNoticeMessage", null, jsonParam);
                try
                {
                    response.put("message", message.toJSON());
                } catch (Exception ignored) {}
                callEngine.callEngine(
                        targetObject,
                        response.toString()
                );
            }
        };
        com.galvivo.Chat.addUserListener(jsonParam.optString("uniqueKey"), listener);
        return "";
    }

    /**
     * Passes raw custom data strings through unchanged under "data"; no parsing is attempted on
     * this side.
     */
    public String addCustomDataListener(String targetObject, JSONObject jsonParam) {
        CustomDataListener listener = new CustomDataListener() {
            @Override
            public void onCustomData(String data) {
                JSONObject response = createEventResponse("onCustomData", null, jsonParam);
                try
                {
                    // A null data string leaves the key out of the JSON object rather than failing
                    // the event.
                    response.put("data", data);
                } catch (Exception ignored) {}
                callEngine.callEngine(
                        targetObject,
                        response.toString()
                );
            }
        };
        com.galvivo.Chat.addCustomDataListener(jsonParam.optString("uniqueKey"), listener);
        return "";
    }

    /**
     * Each remove method reads only "uniqueKey" and returns "" without any reply. A missing key is
     * passed to the SDK as "".
     */
    public String removeConnectionListener(String targetObject, JSONObject jsonParam) {
        com.galvivo.Chat.removeConnectionListener(jsonParam.optString("uniqueKey"));
        return "";
    }

    public String removeChannelListener(String targetObject, JSONObject jsonParam) {
        com.galvivo.Chat.removeChannelListener(jsonParam.optString("uniqueKey"));
        return "";
    }

    public String removeDirectMessageListener(String targetObject, JSONObject jsonParam) {
        com.galvivo.Chat.removeDirectMessageListener(jsonParam.optString("uniqueKey"));
        return "";
    }

    public String removeUserListener(String targetObject, JSONObject jsonParam) {
        com.galvivo.Chat.removeUserListener(jsonParam.optString("uniqueKey"));
        return "";
    }

    public String removeCustomDataListener(String targetObject, JSONObject jsonParam) {
        com.galvivo.Chat.removeCustomDataListener(jsonParam.optString("uniqueKey"));
        return "";
    }

    /**
     * Parses "params" with the usual empty-object fallback and reports only the SDK result.
     */
    public String createChannel(String targetObject, JSONObject jsonParam) {
        String params = jsonParam.optString("params");
        JSONObject jsonParams;
        try
        {
            jsonParams = new JSONObject(params);
        }
        catch (Exception e)
        {
            jsonParams = new JSONObject();
        }
        // A malformed or missing "params" still yields a CreateChannelParams, built from an empty
        // object, so the call always reaches the SDK.
        CreateChannelParams createChannelParams = new CreateChannelParams(jsonParams);

        CreateChannelListener listener = result -> callEngine.callEngine(
                targetObject,
                HivePlugin.createResponse(result, jsonParam).toString()
        );

        com.galvivo.Chat.createChannel(createChannelParams, listener);
        return "";
    }

    /**
     * Unlike the other parsers, this one distinguishes an absent value from a malformed one.
     */
    public String getChannels(String targetObject, JSONObject jsonParam) {
        String params = jsonParam.optString("params");
        GetChannelsParams getChannelsParams;
        // An empty "params" string passes null to the SDK, while a non-empty string that fails to
        // parse becomes GetChannelsParams built from an empty object.
        if (!TextUtils.isEmpty(params))
        {
            JSONObject jsonParams;
            try
            {
                jsonParams = new JSONObject(params);
            }
            catch (Exception e)
            {
                jsonParams = new JSONObject();
            }
            getChannelsParams = new GetChannelsParams(jsonParams);
        }
        else
        {
            getChannelsParams = null;
        }
        // The reply holds a "channels" array and, when the SDK supplies one, a "channelPage"
        // object describing paging.
        GetChannelsListener listener = (result, channels, channelPage) -> {
            JSONObject response = HivePlugin.createResponse(result, jsonParam);
            try
            {
                JSONArray jsonChannels = new JSONArray();
                for (Channel channel: channels) {
                    jsonChannels.put(channel.toJSON());
                }
                response.put("channels", jsonChannels);

                // Page information is optional; without it the reply simply has no "channelPage"
                // key.
                if (channelPage != null)
                {
                    response.put("channelPage", channelPage.toJSON());
                }
            } catch (Exception e) {}
            callEngine.callEngine(
                    targetObject,
                    response.toString()
            );
        };

        com.galvivo.Chat.getChannels(getChannelsParams, listener);
        return "";
    }

    /**
     * The channel id comes from optString, so a missing id is sent to the SDK as "".
     */
    public String getChannelInfo(String targetObject, JSONObject jsonParam) {
        String channelId = jsonParam.optString("channelId");
        GetChannelInfoListener listener = (result, channel, members) -> {
            JSONObject response = HivePlugin.createResponse(result, jsonParam);
            try
            {
                // A null channel is skipped, but the "members" array is still attempted, so a
                // failed lookup can reply with an empty members list and no channel.
                if (channel != null)
                {
                    response.put("channel", channel.toJSON());
                }
                JSONArray jsonMembers = new JSONArray();
                for (Member member: members) {
                    jsonMembers.put(member.toJSON());
                }
                response.put("members", jsonMembers);
            } catch (Exception e) {}
            callEngine.callEngine(
                    targetObject,
                    response.toString()
            );
        };

        com.galvivo.Chat.getChannelInfo(channelId, listener);
        return "";
    }

    /**
     * Same member serialization as getChannelInfo, without the channel object.
     */
    public String getChannelMembers(String targetObject, JSONObject jsonParam) {
        String channelId = jsonParam.optString("channelId");
        GetChannelMembersListener listener = (result, members) -> {
            JSONObject response = HivePlugin.createResponse(result, jsonParam);
            try
            {
                JSONArray jsonMembers = new JSONArray();
                for (Member member: members) {
                    jsonMembers.put(member.toJSON());
                }
                response.put("members", jsonMembers);
            } catch (Exception e) {}
            callEngine.callEngine(
                    targetObject,
                    response.toString()
            );
        };

        com.galvivo.Chat.getChannelMembers(channelId, listener);
        return "";
    }

    /**
     * Reports only the result. The channel id is read the same way as in getChannelInfo, with ""
     * for a missing value.
     */
    public String deleteChannel(String targetObject, JSONObject jsonParam) {
        String channelId = jsonParam.optString("channelId");
        DeleteChannelListener listener = result -> {
            JSONObject response = HivePlugin.createResponse(result, jsonParam);
            callEngine.callEngine(
                    targetObject,
                    response.toString()
            );
        };

        com.galvivo.Chat.deleteChannel(channelId, listener);
        return "";
    }

    /**
     * Unlike exitChannel, which takes a plain channel id, entering uses a full params object
     * parsed from "params".
     */
    public String enterChannel(String targetObject, JSONObject jsonParam) {
        String enterChannelParams = jsonParam.optString("params");
        JSONObject jsonEnterChannelParams;
        try
        {
            jsonEnterChannelParams = new JSONObject(enterChannelParams);
        }
        catch (Exception e)
        {
            jsonEnterChannelParams = new JSONObject();
        }
        // Built even when parsing failed, in which case the SDK receives params made from an empty
        // JSON object.
        EnterChannelParams enterChannelParams2 = new EnterChannelParams(jsonEnterChannelParams);
        EnterChannelListener listener = result -> {
            JSONObject response = HivePlugin.createResponse(result, jsonParam);
            callEngine.callEngine(
                    targetObject,
                    response.toString()
            );
        };

        com.galvivo.Chat.enterChannel(enterChannelParams2, listener);
        return "";
    }

    /**
     * Leaves the channel identified by "channelId" and echoes the SDK result alone.
     */
    public String exitChannel(String targetObject, JSONObject jsonParam) {
        String channelId = jsonParam.optString("channelId");
        ExitChannelListener listener = result -> {
            JSONObject response = HivePlugin.createResponse(result, jsonParam);
            callEngine.callEngine(
                    targetObject,
                    response.toString()
            );
        };

        com.galvivo.Chat.exitChannel(channelId, listener);
        return "";
    }

    /**
     * Takes no inputs; the SDK decides which user's channels are listed, and each channel is
     * serialized with toJSON.
     */
    public String getChannelsByUser(String targetObject, JSONObject jsonParam) {
        GetChannelsByUserListener listener = (result, channels) -> {
            JSONObject response = HivePlugin.createResponse(result, jsonParam);
            try
            {
                JSONArray jsonChannels = new JSONArray();
                for (Channel channel: channels) {
                    jsonChannels.put(channel.toJSON());
                }
                response.put("channels", jsonChannels);
            } catch (Exception e) {}
            callEngine.callEngine(
                    targetObject,
                    response.toString()
            );
        };

        com.galvivo.Chat.getChannelsByUser(listener);
        return "";
    }

    /**
     * Serializes the blocked members into "blockMembers". A null list is swallowed, and the reply
     * is sent without that key.
     */
    public String getBlockMembers(String targetObject, JSONObject jsonParam) {
        GetBlockMembersListener listener = (result, blockedMembers) -> {
            JSONObject response = HivePlugin.createResponse(result, jsonParam);
            try
            {
                JSONArray jsonBlockMembers = new JSONArray();
                for (BlockMember blockMember: blockedMembers) {
                    jsonBlockMembers.put(blockMember.toJSON());
                }
                response.put("blockMembers", jsonBlockMembers);
            } catch (Exception e) {}
            callEngine.callEngine(
                    targetObject,
                    response.toString()
            );
        };

        com.galvivo.Chat.getBlockMembers(listener);
        return "";
    }

    public String blockMember(String targetObject, JSONObject jsonParam) {
        // optLong returns 0 when "blockPlayerId" is missing or not numeric, so such a request asks
        // the SDK to block player 0.
        long blockPlayerId = jsonParam.optLong("blockPlayerId");
        BlockMemberListener listener = result -> {
            JSONObject response = HivePlugin.createResponse(result, jsonParam);
            callEngine.callEngine(
                    targetObject,
                    response.toString()
            );
        };

        com.galvivo.Chat.blockMember(blockPlayerId, listener);
        return "";
    }

    /**
     * Mirror of blockMember with the same 0 default for a missing id.
     */
    public String unblockMember(String targetObject, JSONObject jsonParam) {
        long blockPlayerId = jsonParam.optLong("blockPlayerId");
        UnblockMemberListener listener = result -> {
            JSONObject response = HivePlugin.createResponse(result, jsonParam);
            callEngine.callEngine(
                    targetObject,
                    response.toString()
            );
        };

        com.galvivo.Chat.unblockMember(blockPlayerId, listener);
        return "";
    }

    /**
     * Unlike the global calls, this one acts on a Channel rebuilt from the JSON under "channel"
     * and calls query on that instance.
     */
    public String ChannelMessageListQuery(String targetObject, JSONObject jsonParam) {
        String channel = jsonParam.optString("channel");
        String channelMessageListQueryParams = jsonParam.optString("params");
        JSONObject jsonChannel, jsonChannelMessageListQueryParams;
        // Both parses share one try block. If either string fails, both fall back to empty
        // objects, even when the other string was valid JSON.
        try
        {
            jsonChannel = new JSONObject(channel);
            jsonChannelMessageListQueryParams = new JSONObject(channelMessageListQueryParams);
        }
        catch (Exception e)
        {
            jsonChannel = new JSONObject();
            jsonChannelMessageListQueryParams = new JSONObject();
        }
        // The Channel exists only for this call, and the listener is attached to it rather than
        // registered with com.galvivo.Chat.
        Channel channel2 = new Channel(jsonChannel);
        ChannelMessageListQueryParams channelMessageListQueryParams2 = new ChannelMessageListQueryParams(jsonChannelMessageListQueryParams);
        ChannelMessageListQueryListener listener = (result, channelMessageListQueryResponse) -> {
            JSONObject response = HivePlugin.createResponse(result, jsonParam);
            // When the SDK returns no query response, the reply carries only the result fields and
            // no "response" key.
            if (channelMessageListQueryResponse != null)
            {
                try
                {
                    response.put("response", channelMessageListQueryResponse.toJSON());
                } catch (Exception e) {}
            }
            callEngine.callEngine(
                    targetObject,
                    response.toString()
            );
        };

        channel2.query(channelMessageListQueryParams2, listener);
        return "";
    }

    /**
     * Also works on a Channel rebuilt from JSON for this single call.
     */
    public String ChannelSetTranslationEnabled(String targetObject, JSONObject jsonParam) {
        String channel = jsonParam.optString("channel");
        JSONObject jsonChannel;
        try
        {
            jsonChannel = new JSONObject(channel);
        }
        catch (Exception e)
        {
            jsonChannel = new JSONObject();
        }
        Channel channel2 = new Channel(jsonChannel);
        // optBoolean yields false when "isEnabled" is missing, so an incomplete request turns
        // translation off rather than leaving it unchanged.
        boolean isEnabled = jsonParam.optBoolean("isEnabled");
        ChannelTranslationSettingListener listener = result -> {
            JSONObject response = HivePlugin.createResponse(result, jsonParam);
            callEngine.callEngine(
                    targetObject,
                    response.toString()
            );
        };

        channel2.setTranslationEnabled(isEnabled, listener);
        return "";
    }

    /**
     * Adds a reaction to the message named by "messageId" on a Channel rebuilt from JSON.
     */
    public String ChannelAddReaction(String targetObject, JSONObject jsonParam) {
        String channel = jsonParam.optString("channel");
        JSONObject jsonChannel;
        try
        {
            jsonChannel = new JSONObject(channel);
        }
        catch (Exception e)
        {
            jsonChannel = new JSONObject();
        }
        Channel channel2 = new Channel(jsonChannel);
        String messageId = jsonParam.optString("messageId");
        // An unrecognized or missing reaction type falls back to Like, so the SDK always receives
        // a non-null type.
        ReactionType type = ReactionType.getValue(jsonParam.optString("reactionType"));
        if (type == null)
        {
            type = ReactionType.Like;
        }
        ReactionListener listener = (result, reactionType) -> {
            JSONObject response = HivePlugin.createResponse(result, jsonParam);
            try
            {
                // Reports the type the SDK passes back, not the one requested. If that is null,
                // name() throws, the exception is swallowed and "reactionType" is omitted.
                response.put("reactionType", reactionType.name());
            } catch (Exception e) {}
            callEngine.callEngine(
                    targetObject,
                    response.toString()
            );
        };

        channel2.addReaction(messageId, type, listener);
        return "";
    }

    /**
     * Same parsing and Like fallback as ChannelAddReaction, but calls removeReaction.
     */
    public String ChannelRemoveReaction(String targetObject, JSONObject jsonParam) {
        String channel = jsonParam.optString("channel");
        JSONObject jsonChannel;
        try
        {
            jsonChannel = new JSONObject(channel);
        }
        catch (Exception e)
        {
            jsonChannel = new JSONObject();
        }
        Channel channel2 = new Channel(jsonChannel);
        String messageId = jsonParam.optString("messageId");
        ReactionType type = ReactionType.getValue(jsonParam.optString("reactionType"));
        if (type == null)
        {
            type = ReactionType.Like;
        }
        ReactionListener listener = (result, reactionType) -> {
            JSONObject response = HivePlugin.createResponse(result, jsonParam);
            try
            {
                response.put("reactionType", reactionType.name());
            } catch (Exception e) {}
            callEngine.callEngine(
                    targetObject,
                    response.toString()
            );
        };

        channel2.removeReaction(messageId, type, listener);
        return "";
    }

    /**
     * Builds TranslateParams from "params" with the usual empty-object fallback and returns the
     * translations as a JSON object.
     */
    public String translate(String targetObject, JSONObject jsonParam) {
        String translate = jsonParam.optString("params");
        JSONObject jsonTranslateParams;
        try
        {
            jsonTranslateParams = new JSONObject(translate);
        }
        catch (Exception e)
        {
            jsonTranslateParams = new JSONObject();
        }
        TranslateParams translateParams = new TranslateParams(jsonTranslateParams);
        TranslateListener listener = (result, translationData) -> {
            JSONObject response = HivePlugin.createResponse(result, jsonParam);
            // A null translationData produces a reply with the result fields only, and no
            // "translations" key.
            if (translationData != null)
            {
                try
                {
                    JSONObject jsonTranslations = new JSONObject();
                    // Copies each map entry as a string field. For example, a map with keys "en"
                    // and "ko" becomes {"en":"…","ko":"…"}.
                    for (Map.Entry<String, String> entry: translationData.getTranslations().entrySet()) {
                        jsonTranslations.put(entry.getKey(), entry.getValue());
                    }
                    response.put("translations", jsonTranslations);
                } catch (Exception ignored) {}
            }
            callEngine.callEngine(
                    targetObject,
                    response.toString()
            );
        };

        com.galvivo.Chat.translate(translateParams, listener);
        return "";
    }

    /**
     * Returns the isConnected JSON for that method and "" for everything else; all other results
     * reach the engine later through callEngine.
     */
    public String executeNative(String method, String targetObject, JSONObject jsonParam) {

        // Checked before the activity test, so isConnected works even when no activity is
        // available and never leaves the calling thread.
        if ("isConnected".equals(method)) return isConnected(targetObject, jsonParam);

        // Without an initialized activity the request is dropped after logging, and the engine
        // receives no reply at all.
        if (!HiveActivity.isActivityInitialized()) {
            Logger.e("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }

        // Every other method is dispatched inside a Runnable on the UI thread. The Runnable only
        // runs after executeNative has returned, so the listeners' replies always follow that
        // return.
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(
                () -> {
                    // The chain matches method names exactly and is case-sensitive, so the
                    // Channel-prefixed names must keep their capital C. An unmatched name does
                    // nothing and sends no reply.
                    if ("connect".equals(method)) connect(targetObject, jsonParam);
                    else if ("reconnect".equals(method)) reconnect(targetObject, jsonParam);
                    else if ("disconnect".equals(method)) disconnect(targetObject, jsonParam);

                    else if ("sendMessageWithChannelSendMessageParams".equals(method)) sendMessageWithChannelSendMessageParams(targetObject, jsonParam);
                    else if ("sendMessageWithDirectSendMessageParams".equals(method)) sendMessageWithDirectSendMessageParams(targetObject, jsonParam);

                    else if ("addConnectionListener".equals(method)) addConnectionListener(targetObject, jsonParam);
                    else if ("addChannelListener".equals(method)) addChannelListener(targetObject, jsonParam);
                    else if ("addDirectMessageListener".equals(method)) addDirectMessageListener(targetObject, jsonParam);
                    else if ("addUserListener".equals(method)) addUserListener(targetObject, jsonParam);
                    else if ("addCustomDataListener".equals(method)) addCustomDataListener(targetObject, jsonParam);

                    else if ("removeConnectionListener".equals(method)) removeConnectionListener(targetObject, jsonParam);
                    else if ("removeChannelListener".equals(method)) removeChannelListener(targetObject, jsonParam);
                    else if ("removeDirectMessageListener".equals(method)) removeDirectMessageListener(targetObject, jsonParam);
                    else if ("removeUserListener".equals(method)) removeUserListener(targetObject, jsonParam);
                    else if ("removeCustomDataListener".equals(method)) removeCustomDataListener(targetObject, jsonParam);

                    else if ("createChannel".equals(method)) createChannel(targetObject, jsonParam);
                    else if ("getChannels".equals(method)) getChannels(targetObject, jsonParam);
                    else if ("getChannelInfo".equals(method)) getChannelInfo(targetObject, jsonParam);
                    else if ("getChannelMembers".equals(method)) getChannelMembers(targetObject, jsonParam);
                    else if ("deleteChannel".equals(method)) deleteChannel(targetObject, jsonParam);
                    else if ("enterChannel".equals(method)) enterChannel(targetObject, jsonParam);
                    else if ("exitChannel".equals(method)) exitChannel(targetObject, jsonParam);
                    else if ("getChannelsByUser".equals(method)) getChannelsByUser(targetObject, jsonParam);

                    else if ("getBlockMembers".equals(method)) getBlockMembers(targetObject, jsonParam);
                    else if ("blockMember".equals(method)) blockMember(targetObject, jsonParam);
                    else if ("unblockMember".equals(method)) unblockMember(targetObject, jsonParam);

                    else if ("ChannelMessageListQuery".equals(method)) ChannelMessageListQuery(targetObject, jsonParam);
                    else if ("ChannelSetTranslationEnabled".equals(method)) ChannelSetTranslationEnabled(targetObject, jsonParam);
                    else if ("ChannelAddReaction".equals(method)) ChannelAddReaction(targetObject, jsonParam);
                    else if ("ChannelRemoveReaction".equals(method)) ChannelRemoveReaction(targetObject, jsonParam);

                    else if ("translate".equals(method)) translate(targetObject, jsonParam);
                }
        );
        // This "" is returned before the queued dispatch has run, whether or not the method name
        // is recognized.
        return "";
    }
}
