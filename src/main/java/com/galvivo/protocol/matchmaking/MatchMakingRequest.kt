package com.galvivo.protocol.matchmaking

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

/**
 * The base of the matchmaking requests: a JSON POST of the app id, the player, `matchId` and the
 * request's own fields to `matchmaking/<name>`. The player is the owner of the request's access
 * token.
 */
abstract class MatchMakingRequest(private val name: String) : ProtocolRequest() {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
    }

    /** Set once the answer is read; reading it before throws. */
    lateinit var response: MatchMakingResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.MatchMaking.url(name)
        coreRequest.method = Request.MethodType.POST
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MatchMakingResponse(coreResponse)
    }
}

/**
 * A matchmaking answer: `result_code` (0 is success), `result_msg`, and as `data` the request or
 * group the call concerns, in the form MatchMaking.MatchMakingData and MatchMakingGroupData read.
 */
class MatchMakingResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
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
