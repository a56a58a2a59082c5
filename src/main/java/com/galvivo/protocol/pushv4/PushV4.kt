package com.galvivo.protocol.pushv4

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

/**
 * The push server's APIs: a JSON body posted to the URL [url] gives; the reply is JSON with
 * `result_code` (0 = success) and `result_msg`.
 */
internal open class PushV4(private val url: () -> String) : ProtocolRequest() {

    internal open class PushV4Response(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var resultCode: Int = -1
        var resultMsg: String = ""

        init {
            if (result.isSuccess) {
                try {
                    resultCode = contentJSONObject.getInt("result_code")
                    resultMsg = contentJSONObject.optString("result_msg")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }

        override val isSuccess: Boolean
            get() = result.isSuccess && resultCode == 0

        val isFailure: Boolean
            get() = !isSuccess

        /** Why the call failed: the server's message, else the network result's. */
        val reason: String
            get() = resultMsg.ifBlank { result.message }

        override fun toString(): String = "PushV4Response(resultCode=$resultCode, resultMsg=$resultMsg, $result)"
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = url()
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }
}
