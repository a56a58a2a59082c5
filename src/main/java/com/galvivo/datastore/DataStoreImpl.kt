/*
 * get, getUsersData and both forms of set check their own arguments first and, when these fail,
 * post -1 DataStoreInvalidParam without sending anything. Otherwise every call goes through
 * request, which checks that a player is signed in, builds a Protocol from the given factory with
 * appid, player_id and the call's fields, and sends it. toResultAPI maps the answer to a
 * ResultAPI, which is posted together with the answer's data. Each public call turns that data
 * into its listener's value: one string, a key-to-value map, or a map by player id.
 */
package com.galvivo.datastore

import android.os.Handler
import android.os.Looper
import com.galvivo.DataStore
import com.galvivo.ResultAPI
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveDataStore
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.datastore.DataStoreRequest
import com.galvivo.protocol.datastore.DataStoreResponse
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject

/**
 * The data store module: each player's key-value data kept by the server for the game, read and
 * written by the signed-in player. Every call answers its listener once, on the main thread.
 */
internal object DataStoreImpl : HiveDataStore {
    private const val TAG = "DataStore"

    // The server's result_code values other than 0.
    private const val RESULT_INVALID_PARAM = 1001
    private const val RESULT_NEED_SIGN_IN = 1002
    private const val RESULT_NOT_EXIST_KEY = 1003

    /**
     * Created on first use. Every listener call here is posted through it, including early
     * rejections, so even a call rejected at once answers after the public method has returned.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    override fun get(key: String?, listener: DataStore.DataStoreGetListener) {
        // isNullOrBlank rejects null, "" and whitespace-only keys before any request is built.
        if (key.isNullOrBlank()) {
            mainHandler.post { listener.onDataStoreGet(invalidParam("key is empty."), null) }
            return
        }
        request(GetRequestFactory, "key" to key) { result, data ->
            listener.onDataStoreGet(result, data?.optString("value"))
        }
    }

    override fun getMyData(listener: DataStore.DataStoreMyDataListener) {
        // A failed call, or an answer without values, gives an empty map rather than null.
        request(GetUserKeyRequestFactory) { result, data ->
            listener.onDataStoreMyData(result, data?.optJSONObject("values")?.let { values ->
                values.keys().asSequence().associateWith { values.optString(it) }
            } ?: emptyMap())
        }
    }

    override fun getUsersData(key: String?, listener: DataStore.DataStoreUsersDataListener) {
        if (key.isNullOrBlank()) {
            mainHandler.post { listener.onDataStoreUsersData(invalidParam("key is empty."), key, emptyMap()) }
            return
        }
        // Each key of values is a player id, and ids that do not parse as Long are dropped, so
        // {"12":"a","x":"b"} gives {12="a"}.
        request(GetDataKeyRequestFactory, "key" to key) { result, data ->
            val usersData = data?.optJSONObject("values")?.let { values ->
                values.keys().asSequence().mapNotNull { id -> id.toLongOrNull()?.let { it to values.optString(id) } }.toMap()
            } ?: emptyMap()
            listener.onDataStoreUsersData(result, key, usersData)
        }
    }

    override fun set(key: String?, value: String?, listener: DataStore.DataStoreSetListener) {
        // Only a null value is rejected; an empty string is stored like any other value.
        if (key.isNullOrBlank() || value == null) {
            mainHandler.post { listener.onDataStoreSet(invalidParam("key is empty or value is null.")) }
            return
        }
        set(mapOf(key to value), listener)
    }

    override fun set(data: Map<String, String>, listener: DataStore.DataStoreSetListener) {
        // Only blank keys are rejected, not blank values, and the whole map goes to the server as
        // one JSON object under values.
        if (data.isEmpty() || data.keys.any { it.isBlank() }) {
            mainHandler.post { listener.onDataStoreSet(invalidParam("data is empty or has an empty key.")) }
            return
        }
        request(InsertRequestFactory, "values" to JSONObject(data)) { result, _ ->
            listener.onDataStoreSet(result)
        }
    }

    /**
     * Local bad input gets -1 DataStoreInvalidParam, the same pair that toResultAPI gives for the
     * server's RESULT_INVALID_PARAM.
     */
    private fun invalidParam(message: String) = ResultAPI(-1, ResultAPI.Code.DataStoreInvalidParam, message)

    /**
     * Sends the request that [factory] makes, with the app, the signed-in player and [params], and
     * hands the result and the answer's data (null on failure) to [callback] on the main thread.
     */
    private fun request(
        factory: () -> ProtocolRequest,
        vararg params: Pair<String, Any?>,
        callback: (ResultAPI, JSONObject?) -> Unit
    ) {
        val playerId = HiveLifecycle.account.vid
        // A signed-out state or a blank vid ends the call with -9 DataStoreNeedSignIn before any
        // request is sent, the same pair the server's RESULT_NEED_SIGN_IN maps to.
        if (HiveLifecycle.isSignOut() || playerId.isNullOrBlank()) {
            mainHandler.post { callback(ResultAPI(-9, ResultAPI.Code.DataStoreNeedSignIn, "Sign in first."), null) }
            return
        }
        // player_id goes as a number when the vid parses as Long ("123" becomes 123) and as the
        // string otherwise.
        val protocol = Protocol(factory)
            .setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            .setParam(HiveKeys.KEY_player_id, playerId.toLongOrNull() ?: playerId)
        // The call's own fields, key or values, are set after appid and player_id.
        params.forEach { (name, value) -> protocol.setParam(name, value) }
        // The request handed back is cast to DataStoreRequest, so every factory passed to this
        // method must build one.
        protocol.request { request ->
            val response = (request as DataStoreRequest).response
            val result = response.toResultAPI()
            if (result.isFailure) LoggerImpl.w(TAG, "${request.javaClass.simpleName} failed: $result")
            // Data reaches the callback only on success, so a failed answer that still carries
            // data shows null.
            mainHandler.post { callback(result, response.data.takeIf { result.isSuccess }) }
        }
    }

    /**
     * The order of checks matters. A transport failure is caught before resultCode is read, so an
     * unanswered request reports -8 DataStoreResponseError with the transport code and message.
     * Otherwise 1003 gives -8 DataStoreNotExistKey and any other unlisted code, such as 1500,
     * gives -8 DataStoreResponseError, both carrying the server's resultMsg.
     */
    private fun DataStoreResponse.toResultAPI(): ResultAPI = when {
        isSuccess -> ResultAPI()
        !result.isSuccess -> ResultAPI(-8, ResultAPI.Code.DataStoreResponseError, "${result.code}: ${result.message}")
        resultCode == RESULT_INVALID_PARAM -> ResultAPI(-1, ResultAPI.Code.DataStoreInvalidParam, resultMsg)
        resultCode == RESULT_NEED_SIGN_IN -> ResultAPI(-9, ResultAPI.Code.DataStoreNeedSignIn, resultMsg)
        resultCode == RESULT_NOT_EXIST_KEY -> ResultAPI(-8, ResultAPI.Code.DataStoreNotExistKey, resultMsg)
        else -> ResultAPI(-8, ResultAPI.Code.DataStoreResponseError, resultMsg)
    }
}
