/*
 * Builds a JSON POST from jsonBody to the diHash URL and parses the reply into DiHashResponse. The
 * reply is parsed only when the core response succeeded. A parse error is logged and resets the
 * code to -1.
 */
package com.galvivo.protocol.adultconfirm

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse
import com.galvivo.protocol.UrlManager

/**
 * Reads the hash of the DI (the identity the verification gave) of the signed-in player. The
 * answer is `{result_code, result_msg, di_hash}`.
 */
class DiHash : ProtocolRequest() {
    lateinit var response: DiHashResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AdultConfirm.diHash
        coreRequest.method = Request.MethodType.POST
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DiHashResponse(coreResponse)
    }

    class DiHashResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        /**
         * Starts at -1 and is set back to -1 on any parse error, so it only becomes 0, and
         * isSuccess only true, when the body parsed and held result_code 0.
         */
        var resultCode: Int = -1
        var resultMsg: String = ""
        var diHash: String? = null

        /**
         * Still readable when resultCode stays -1, so callers can tell an HTTP failure from a
         * refused lookup.
         */
        val httpStatusCode: Int
            get() = coreResponse.httpStatusCode

        override val isSuccess: Boolean
            get() = resultCode == 0

        init {
            if (coreResponse.isSuccess) {
                try {
                    // getInt throws when result_code is missing or not a number, which sends
                    // control to the catch. The opt reads after it return defaults instead.
                    resultCode = contentJSONObject.getInt("result_code")
                    resultMsg = contentJSONObject.optString("result_msg")
                    // ifBlank maps an empty or whitespace-only di_hash to null, so callers test
                    // for null, not for a blank string.
                    diHash = contentJSONObject.optString("di_hash").ifBlank { null }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }
}
