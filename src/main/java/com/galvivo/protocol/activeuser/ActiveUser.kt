package com.galvivo.protocol.activeuser

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse
import com.galvivo.protocol.UrlManager

/**
 * The active-user APIs: a JSON body posted to the path of its [api] name (the body carries the
 * name as `api` too); the reply is JSON with `errno` (0 = success).
 */
open class ActiveUser(private val api: String) : ProtocolRequest() {

    open class ActiveUserResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var errno = -1
        var error = ""

        init {
            if (result.isSuccess) {
                try {
                    errno = contentJSONObject.getInt("errno")
                    error = contentJSONObject.optString("error")
                } catch (e: Exception) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }

        override val isSuccess: Boolean
            get() = result.isSuccess && errno == 0
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.getUrl(api)
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }
}
