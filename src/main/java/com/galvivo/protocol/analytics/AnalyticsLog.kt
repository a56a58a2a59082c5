/*
 * Sends jsonBody to the analytics log URL as JSON and parses the reply into AnalyticsLogResponse.
 * The reply is parsed only when the base result succeeded. Any parse error is logged and leaves
 * resultCode at -1. response is set after super.toResponse.
 */
package com.galvivo.protocol.analytics

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse
import com.galvivo.protocol.UrlManager

/**
 * Sends a batch of analytics logs (`logBody`, with the app and device fields beside it) as JSON;
 * the reply is JSON with `result_code` (0 = the batch was stored).
 */
class AnalyticsLog : ProtocolRequest() {
    class AnalyticsLogResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var resultCode: Int = -1
        var resultMsg: String = ""

        init {
            // A failed transport result skips parsing, leaving resultCode -1 and resultMsg blank.
            if (result.isSuccess) {
                try {
                    resultCode = contentJSONObject.getInt("result_code")
                    resultMsg = contentJSONObject.optString("result_msg")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    // Puts the exception text in resultMsg, where it shows up in toString for
                    // logs.
                    resultMsg = "[Exception] $e"
                }
            }
        }

        /**
         * Needs both the transport result and result_code 0. For example, a successful HTTP reply
         * whose body holds result_code 3 gives false.
         */
        override val isSuccess: Boolean
            get() = result.isSuccess && resultCode == 0

        override fun toString(): String = "AnalyticsLogResponse(resultCode=$resultCode, resultMsg=$resultMsg, $result)"
    }

    lateinit var response: AnalyticsLogResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Analytics.log
        // No method is set here, so the request keeps whatever method coreRequest already holds.
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AnalyticsLogResponse(coreResponse)
    }
}
