/*
 * Provision call that posts JSON to the noticePopupSettleBill endpoint. The base toResponse runs
 * first, and then the reply is kept as a NoticePopupSettleBillResponse, which adds no fields.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

internal class NoticePopupSettleBill : Provision() {

    internal class NoticePopupSettleBillResponse(coreResponse: Response) : ProvisionResponse(coreResponse)

    lateinit var response: NoticePopupSettleBillResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.noticePopupSettleBill
        coreRequest.contentType = Request.ContentType.JSON
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = NoticePopupSettleBillResponse(coreResponse)
    }
}
