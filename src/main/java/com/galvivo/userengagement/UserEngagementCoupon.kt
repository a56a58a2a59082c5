package com.galvivo.userengagement

import android.os.Handler
import android.os.Looper
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

/**
 * Consumes one coupon code for the signed-in user and tells [listener] on the main thread: the
 * result, and the server's result code and message (-1 and the error when no answer came).
 */
class UserEngagementCoupon(private val couponCode: String, private val listener: CouponListener) {

    fun interface CouponListener {
        fun onCouponConsume(result: ResultAPI, resultCode: Int, resultMessage: String)
    }

    fun consume(additionalInfo: String) {
        UserEngagementNetwork.consumeCoupon(couponCode, additionalInfo) { protocol ->
            val response = protocol?.response
            val (result, code, message) = when {
                response == null || response.result.isFailure -> Triple(
                    ResultAPI(-5, ResultAPI.Code.PromotionNetworkError, response?.result?.message ?: "no response"),
                    -1, response?.result?.message.orEmpty()
                )
                !response.isSuccess -> Triple(
                    ResultAPI(-8, ResultAPI.Code.PromotionServerResponseError, response.resultMessage),
                    response.resultCode, response.resultMessage
                )
                else -> Triple(ResultAPI(), response.resultCode, response.resultMessage)
            }
            LoggerImpl.d("[UserEngagement] consumeCoupon $couponCode : $result ($code, $message)")
            Handler(Looper.getMainLooper()).post { listener.onCouponConsume(result, code, message) }
        }
    }
}
