package com.galvivo.protocol.socialotherapi

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.socialapi.SocialApi

/**
 * The save-data and upload APIs: a JSON body posted to `<socialotherapi>/<path>`; the reply is
 * shaped as the social APIs' ([SocialApi.SocialApiResponse]).
 */
open class SocialOtherApi(private val path: String) : ProtocolRequest() {

    open class SocialOtherApiResponse(coreResponse: Response) : SocialApi.SocialApiResponse(coreResponse)

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialOtherApi.getUrl(path)
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }
}
