package com.galvivo.protocol.logincenter

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * Signs in the account of the uid and token the web login gave; a blank session key means the
 * account conflicts with the device's vid.
 */
class Login : LoginCenter() {
    class LoginResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {
        var accountVid: String = ""
        var accountSessionkey: String = ""
        var authorizationCode: String = ""
        var url: String = ""

        init {
            if (result.isSuccess) {
                val json = contentJSONObject
                accountVid = json.optString("account_vid")
                accountSessionkey = json.optString("account_sessionkey")
                authorizationCode = json.optString("authorization_code")
                url = json.optString("url")
            }
        }
    }

    lateinit var response: LoginResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.login()
        coreRequest.contentType = Request.ContentType.JSON
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = LoginResponse(coreResponse)
    }
}
