/*
 * Asks the login center which account last signed in here: the request goes as JSON to the
 * preLogin URL through the base, and the answer's three strings are copied once the base has read
 * it.
 */
package com.galvivo.protocol.logincenter

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * The vid, uid and platform last signed in on this device, if any.
 */
class PreLogin : LoginCenter() {
    class PreLoginResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {
        var vid: String = ""
        var uid: String = ""
        var platform: String = ""

        init {
            // Each field is empty on a failed call or when its key is missing, so an empty vid
            // after a success stands for no earlier sign-in.
            if (result.isSuccess) {
                val json = contentJSONObject
                vid = json.optString("vid")
                uid = json.optString("uid")
                platform = json.optString("platform")
            }
        }
    }

    lateinit var response: PreLoginResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.preLogin()
        coreRequest.contentType = Request.ContentType.JSON
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = PreLoginResponse(coreResponse)
    }
}
