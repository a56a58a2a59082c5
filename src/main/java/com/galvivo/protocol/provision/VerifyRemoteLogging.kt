/*
 * Provision call that posts JSON to the URL given by getVerifyRemoteLogging(). After the base
 * toResponse runs, VerifyRemoteLoggingResponse reads data.verify and data.remain_minutes from a
 * successful reply.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * Asks whether a remote-logging token (from the debug deep link) is valid for this app and device;
 * `data.verify` tells, `data.remain_minutes` how long the session lasts.
 */
internal class VerifyRemoteLogging : Provision() {

    internal class VerifyRemoteLoggingResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
        var verify: Boolean = false
        var remainMinutes: Int? = null

        init {
            if (isSuccess) {
                // Any exception thrown while reading data is caught, so building the response
                // never throws.
                try {
                    contentJSONObject.optJSONObject("data")?.let { data ->
                        verify = convertProvisionFlagResponse(data.optString("verify"))
                        // null, not 0, when remain_minutes is absent, so a missing value can be
                        // told apart from zero minutes.
                        remainMinutes = if (data.has("remain_minutes")) data.optInt("remain_minutes") else null
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // The response code becomes -1 and the message carries the exception text.
                    // verify keeps whatever value was set before the failure.
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response: VerifyRemoteLoggingResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.getVerifyRemoteLogging()
        coreRequest.contentType = Request.ContentType.JSON
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = VerifyRemoteLoggingResponse(coreResponse)
    }
}
