/*
 * Moves the device from guest to account on the login center. The request goes as JSON to the
 * update URL through the base. The answer gives the account vid, session key and authorization
 * code, copied after the base has read it.
 */
package com.galvivo.protocol.logincenter

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * Switches the device from the guest vid to the account vid update_vid.
 */
class Update : LoginCenter() {
    class UpdateResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {
        var accountVid: String = ""
        var accountSessionkey: String = ""
        var authorizationCode: String = ""

        init {
            // All three stay empty unless the result succeeds, and a missing key reads as empty
            // too.
            if (result.isSuccess) {
                val json = contentJSONObject
                accountVid = json.optString("account_vid")
                accountSessionkey = json.optString("account_sessionkey")
                authorizationCode = json.optString("authorization_code")
            }
        }
    }

    lateinit var response: UpdateResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.update()
        coreRequest.contentType = Request.ContentType.JSON
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UpdateResponse(coreResponse)
    }
}
