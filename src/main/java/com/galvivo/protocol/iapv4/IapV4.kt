package com.galvivo.protocol.iapv4

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

/**
 * The base of the IAP server requests: a JSON POST whose `api` field names the call. The answer
 * carries `result` (0 or 1000537 is success) and `result_msg` beside the call's own fields.
 */
open class IapV4 : ProtocolRequest() {

    open class IapV4Response(coreResponse: Response) : ProtocolResponse(coreResponse) {
        /** The server's result code; -1 when the call failed on the way or the body is no JSON object. */
        var iapV4Result: Int = -1
        var iapV4ResultMsg: String = ""
        val httpStatusCode: Int = coreResponse.httpStatusCode

        override val isSuccess: Boolean
            get() = result.isSuccess && (iapV4Result == 0 || iapV4Result == 1000537)

        init {
            if (coreResponse.isSuccess) {
                val json = contentJSONObject
                if (json.has("result")) {
                    iapV4Result = json.optInt("result", -1)
                    iapV4ResultMsg = json.optString("result_msg")
                } else {
                    iapV4ResultMsg = "no result in the response"
                }
            } else {
                iapV4ResultMsg = result.message
            }
        }
    }

    /** The URL of this call; each request names its own. */
    protected open fun url(): String = ""

    override fun toCoreRequest(): Request {
        coreRequest.url = url()
        coreRequest.method = Request.MethodType.POST
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }
}
