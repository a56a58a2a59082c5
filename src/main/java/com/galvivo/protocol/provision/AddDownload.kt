/*
 * Provision call that posts JSON to the download endpoint. The base toResponse runs first, and
 * then the reply is kept as an AddDownloadResponse.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

internal class AddDownload : Provision() {

    internal class AddDownloadResponse(coreResponse: Response) : ProvisionResponse(coreResponse)

    lateinit var response: AddDownloadResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.download
        // Only the URL and the content type are set here before super.toCoreRequest() returns the
        // request.
        coreRequest.contentType = Request.ContentType.JSON
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AddDownloadResponse(coreResponse)
    }
}
