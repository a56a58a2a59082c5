package com.galvivo.protocol.iapv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

/**
 * Asks for the refunded purchases of the player that the repayment screen lists: its guide texts,
 * CS code and inquiry page, and `refund_list` (market, product, price, refund time and index, and
 * whether it has been paid back).
 */
class Refund : IapV4() {
    class RefundResponse(coreResponse: Response) : IapV4Response(coreResponse) {
        val guideTitle: String = contentJSONObject.optString("guide_title")
        val guideContent: String = contentJSONObject.optString("guide_content")
        val csCode: String = contentJSONObject.optString("cs_code")
        val inquiryUrl: String = contentJSONObject.optString("inquiry_url")
        val refundList: JSONArray = contentJSONObject.optJSONArray("refund_list") ?: JSONArray()
    }

    lateinit var response: RefundResponse
        private set

    override fun url() = UrlManager.IapV4.getRefund()

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = RefundResponse(coreResponse)
    }
}
