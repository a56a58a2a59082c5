package com.galvivo.protocol.authv4

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse
import org.json.JSONObject

/**
 * The base of the device management and SMS requests: a plain JSON POST to [url], answered with
 * `{result_code, result_msg, data}` where result_code 0 is success.
 */
abstract class DeviceManagementProtocol : ProtocolRequest() {
    protected abstract val url: String

    override fun toCoreRequest(): Request {
        coreRequest.url = url
        coreRequest.method = Request.MethodType.POST
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    open class DeviceManagementResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        /** -1 when the call failed or the answer was unreadable. */
        var resultCode: Int = -1
        var resultMsg: String = ""

        /** The answer's `data` object, empty when there is none. */
        var data: JSONObject = JSONObject()

        override val isSuccess: Boolean
            get() = resultCode == 0

        init {
            if (coreResponse.isSuccess) {
                try {
                    resultCode = contentJSONObject.getInt("result_code")
                    resultMsg = contentJSONObject.optString("result_msg")
                    data = contentJSONObject.optJSONObject("data") ?: JSONObject()
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            } else {
                resultMsg = coreResponse.result.message
            }
        }
    }
}
