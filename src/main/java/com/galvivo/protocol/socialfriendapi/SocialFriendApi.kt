package com.galvivo.protocol.socialfriendapi

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.socialapi.SocialApi

/**
 * The friend and message APIs: a JSON body posted to `<socialfriendapi>/<path>`; the reply is
 * shaped as the social APIs' ([SocialApi.SocialApiResponse]).
 */
open class SocialFriendApi(private val path: String) : ProtocolRequest() {

    open class SocialFriendApiResponse(coreResponse: Response) : SocialApi.SocialApiResponse(coreResponse)

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.getUrl(path)
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }
}
