package com.galvivo.protocol.datastore

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse
import org.json.JSONObject

/**
 * The base of the data store requests: a JSON POST of the app id, the player and the request's own
 * fields to [url]. The signed-in player is the owner of the access token the request carries.
 */
abstract class DataStoreRequest : ProtocolRequest() {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
    }

    protected abstract val url: String

    /** Set once the answer is read; reading it before throws. */
    lateinit var response: DataStoreResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = url
        coreRequest.method = Request.MethodType.POST
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DataStoreResponse(coreResponse)
    }
}

/**
 * A data store answer: `result_code` (0 is success), `result_msg` and the request's `data`.
 */
class DataStoreResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
    var resultCode: Int = -1
    var resultMsg: String = coreResponse.result.message
    var data: JSONObject? = null

    override val isSuccess: Boolean
        get() = result.isSuccess && resultCode == 0

    init {
        if (coreResponse.isSuccess) {
            try {
                resultCode = contentJSONObject.getInt("result_code")
                resultMsg = contentJSONObject.optString("result_msg")
                data = contentJSONObject.optJSONObject("data")
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                resultMsg = "[Exception] $e"
            }
        }
    }
}
