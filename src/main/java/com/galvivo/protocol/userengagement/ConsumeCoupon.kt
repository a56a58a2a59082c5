/*
 * Posts the JSON body to the coupon-consume URL from UrlManager and judges the reply by its own
 * result_code rather than error_code. This request sets no content type itself, unlike the social
 * APIs.
 */
package com.galvivo.protocol.userengagement

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse
import com.galvivo.protocol.UrlManager

/**
 * Consumes a coupon for the signed-in user; the answer's `result_code` 0 means consumed.
 */
class ConsumeCoupon : ProtocolRequest() {
    lateinit var response: ConsumeCouponResponse

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.UserEngagement.getConsumeCoupon()
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    /**
     * Only the response is built here; reading response before this call throws, since it is
     * lateinit.
     */
    override fun toResponse(coreResponse: Response) { response = ConsumeCouponResponse(coreResponse) }

    class ConsumeCouponResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        /**
         * This defaults to -1, so a reply without result_code counts as not consumed. For example,
         * {"result_msg":"x"} gives resultCode -1 and isSuccess false.
         */
        val resultCode: Int = contentJSONObject.optInt("result_code", -1)
        val resultMessage: String = contentJSONObject.optString("result_msg")

        override val isSuccess: Boolean
            get() = result.isSuccess && resultCode == 0
    }
}
