/*
 * Base of the profile requests. toCoreRequest sends jsonBody as JSON to the subclass's url().
 * ProfileApiResponse parses each answer into a result code, a message and an optional data array.
 */
package com.galvivo.protocol.profileapi

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse
import org.json.JSONArray

/**
 * The base of the profile requests: a plain JSON body; the answer is `{"result_code", "result_msg", "data"}`.
 */
open class ProfileApi : ProtocolRequest() {

    open class ProfileApiResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var resultCode: Int = -1
        /**
         * Stays empty when the transport fails.
         */
        var resultMsg: String = ""

        /** `data` when the server sent an array. */
        var data: JSONArray? = null

        /**
         * Only resultCode counts. It stays -1 when the transport fails, so such an answer is never
         * a success.
         */
        override val isSuccess: Boolean
            get() = resultCode == 0

        init {
            if (coreResponse.isSuccess) {
                try {
                    val json = contentJSONObject
                    resultCode = json.getInt("result_code")
                    resultMsg = json.optString("result_msg")
                    data = json.optJSONArray("data")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }

        /**
         * Adds the raw content to the log text.
         */
        override fun toString(): String = "${javaClass.simpleName}(result=$result, resultCode=$resultCode, resultMsg=$resultMsg, content=$contentString)"
    }

    /** The URL of this request, from UrlManager. */
    internal open fun url(): String = ""

    override fun toCoreRequest(): Request {
        coreRequest.url = url()
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }
}
