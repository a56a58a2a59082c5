/*
 * Turns each matchmaking call into a server request through one private pipeline. Each public
 * method picks a protocol request type and its extra parameters. Group calls go through
 * groupRequest, which wraps the answer's data in MatchMakingGroupData; the others build
 * MatchMakingData or pass only the result. send checks the sign-in, adds the app, player and match
 * ids, runs the request and maps the response with toResultAPI before posting the callback.
 */
package com.galvivo.matchmaking

import android.os.Handler
import android.os.Looper
import com.galvivo.MatchMaking
import com.galvivo.ResultAPI
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveMatchMaking
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.matchmaking.CreateGroup
import com.galvivo.protocol.matchmaking.DeleteGroupMatching
import com.galvivo.protocol.matchmaking.DeleteRequesting
import com.galvivo.protocol.matchmaking.GetGroupInfoByGroupCode
import com.galvivo.protocol.matchmaking.GetGroupInfoByUser
import com.galvivo.protocol.matchmaking.GetRequestingStatus
import com.galvivo.protocol.matchmaking.JoinGroup
import com.galvivo.protocol.matchmaking.KickGroupUser
import com.galvivo.protocol.matchmaking.LeaveGroup
import com.galvivo.protocol.matchmaking.MatchMakingRequest
import com.galvivo.protocol.matchmaking.MatchMakingResponse
import com.galvivo.protocol.matchmaking.RequestGroupMatching
import com.galvivo.protocol.matchmaking.RequestMatching
import com.galvivo.protocol.matchmaking.UpdateGroupUser
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject

/**
 * The matchmaking module: the server matches the players (or groups) waiting for a match id by
 * their points; the game polls [getRequestingStatus] / [getGroupInfoByUser] for the match. Every call
 * answers its listener once, on the main thread, with the data the server returned (default data on
 * failure).
 */
internal object MatchMakingImpl : HiveMatchMaking {
    private const val TAG = "MatchMaking"

    // The server's result_code for a call made without a valid sign-in.
    private const val RESULT_NEED_SIGN_IN = 1002

    /**
     * Created on first use; every callback is posted through it, including the early sign-in
     * failure that never reaches the server.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * A null extraData is sent as an empty string; on failure data is null, so the listener gets
     * an empty MatchMakingData.
     */
    override fun requestMatchMaking(matchId: Int, point: Int, extraData: String?, listener: MatchMaking.MatchMakingDataListener) =
        send(RequestMatching(), matchId, "point" to point, "extraData" to extraData.orEmpty()) { result, data ->
            listener.onMatchMakingData(result, data?.let { MatchMaking.MatchMakingData(it) } ?: MatchMaking.MatchMakingData())
        }

    override fun getRequestingStatus(matchId: Int, listener: MatchMaking.MatchMakingDataListener) =
        send(GetRequestingStatus(), matchId) { result, data ->
            listener.onMatchMakingData(result, data?.let { MatchMaking.MatchMakingData(it) } ?: MatchMaking.MatchMakingData())
        }

    override fun deleteRequesting(matchId: Int, listener: MatchMaking.MatchMakingResultListener) =
        send(DeleteRequesting(), matchId) { result, _ -> listener.onMatchMakingResult(result) }

    override fun createGroup(matchId: Int, point: Int, extraData: String?, listener: MatchMaking.MatchMakingGroupDataListener) =
        groupRequest(CreateGroup(), matchId, listener, "point" to point, "extraData" to extraData.orEmpty())

    override fun joinGroup(matchId: Int, groupCode: String, point: Int, extraData: String?, listener: MatchMaking.MatchMakingGroupDataListener) =
        groupRequest(JoinGroup(), matchId, listener, "groupCode" to groupCode, "point" to point, "extraData" to extraData.orEmpty())

    override fun leaveGroup(matchId: Int, listener: MatchMaking.MatchMakingResultListener) =
        send(LeaveGroup(), matchId) { result, _ -> listener.onMatchMakingResult(result) }

    override fun kickGroupUser(matchId: Int, targetPlayerId: Long, listener: MatchMaking.MatchMakingGroupDataListener) =
        groupRequest(KickGroupUser(), matchId, listener, "targetPlayerId" to targetPlayerId)

    override fun updateGroupUser(matchId: Int, ready: Boolean, point: Int, extraData: String?, listener: MatchMaking.MatchMakingGroupDataListener) =
        groupRequest(UpdateGroupUser(), matchId, listener, "ready" to ready, "point" to point, "extraData" to extraData.orEmpty())

    override fun requestGroupMatching(matchId: Int, listener: MatchMaking.MatchMakingGroupDataListener) =
        groupRequest(RequestGroupMatching(), matchId, listener)

    override fun deleteGroupMatching(matchId: Int, listener: MatchMaking.MatchMakingGroupDataListener) =
        groupRequest(DeleteGroupMatching(), matchId, listener)

    /**
     * The group is found by its code alone, so the match id goes as null.
     */
    override fun getGroupInfoByGroupCode(groupCode: String, listener: MatchMaking.MatchMakingGroupDataListener) =
        groupRequest(GetGroupInfoByGroupCode(), null, listener, "groupCode" to groupCode)

    override fun getGroupInfoByUser(matchId: Int, listener: MatchMaking.MatchMakingGroupDataListener) =
        groupRequest(GetGroupInfoByUser(), matchId, listener)

    /**
     * The shared path for calls that answer with group data: null data, which is what every
     * failure gives, becomes a default MatchMakingGroupData.
     */
    private fun groupRequest(
        request: MatchMakingRequest,
        matchId: Int?,
        listener: MatchMaking.MatchMakingGroupDataListener,
        vararg params: Pair<String, Any?>
    ) = send(request, matchId, *params) { result, data ->
        listener.onMatchMakingGroupData(result, data?.let { MatchMaking.MatchMakingGroupData(it) } ?: MatchMaking.MatchMakingGroupData())
    }

    /**
     * Sends [request] with the app, the signed-in player, [matchId] and [params], and hands the result
     * and the answer's data (null on failure) to [callback] on the main thread.
     */
    private fun send(
        request: MatchMakingRequest,
        matchId: Int?,
        vararg params: Pair<String, Any?>,
        callback: (ResultAPI, JSONObject?) -> Unit
    ) {
        // The player id is the account's vid; a vid like "12345" is sent as the Long 12345, and
        // one that does not parse goes as the raw string.
        val playerId = HiveLifecycle.account.vid
        // Signed out or no vid: the callback gets -9 MatchMakingNeedSignIn on the main thread, and
        // the return keeps the request from being built or sent.
        if (HiveLifecycle.isSignOut() || playerId.isNullOrBlank()) {
            mainHandler.post { callback(ResultAPI(-9, ResultAPI.Code.MatchMakingNeedSignIn, "Sign in first."), null) }
            return
        }
        val protocol = Protocol { request }
            .setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            .setParam(HiveKeys.KEY_player_id, playerId.toLongOrNull() ?: playerId)
            .setParam("matchId", matchId)
        // Each pair is set by name with its own type, for example an Int point, a Boolean ready or
        // a Long targetPlayerId.
        params.forEach { (name, value) -> protocol.setParam(name, value) }
        protocol.request { sent ->
            val result = sent.response.toResultAPI()
            if (result.isFailure) LoggerImpl.w(TAG, "${sent.javaClass.simpleName} failed: $result")
            // Response data reaches the callback only on success; any failure passes null so the
            // callers fall back to default data.
            mainHandler.post { callback(result, sent.response.data.takeIf { result.isSuccess }) }
        }
    }

    /**
     * Checked in order. A successful answer maps to a default ResultAPI. A failed result gives -8
     * with its code and message. Server result_code 1002 gives -9 NeedSignIn, and any other
     * failure gives -8 with resultCode and resultMsg. For example, a successful result carrying
     * resultCode 1002 maps to MatchMakingNeedSignIn.
     */
    private fun MatchMakingResponse.toResultAPI(): ResultAPI = when {
        isSuccess -> ResultAPI()
        !result.isSuccess -> ResultAPI(-8, ResultAPI.Code.MatchMakingResponseError, "${result.code}: ${result.message}")
        resultCode == RESULT_NEED_SIGN_IN -> ResultAPI(-9, ResultAPI.Code.MatchMakingNeedSignIn, resultMsg)
        else -> ResultAPI(-8, ResultAPI.Code.MatchMakingResponseError, "$resultCode: $resultMsg")
    }
}
