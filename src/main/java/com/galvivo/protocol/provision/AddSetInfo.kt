/*
 * Provision call that posts JSON to the addSetInfo endpoint. The base toResponse runs first, and
 * then the reply is kept as an AddSetInfoResponse.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

internal class AddSetInfo : Provision() {

    internal class AddSetInfoResponse(coreResponse: Response) : ProvisionResponse(coreResponse)

    lateinit var response: AddSetInfoResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.addSetInfo
        // Only the URL and the content type are set here before super.toCoreRequest() returns the
        // request.
        coreRequest.contentType = Request.ContentType.JSON
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AddSetInfoResponse(coreResponse)
    }
}
