/*
 * Implements HiveUserEngagement by delegating each call to UserEngagement, UserEngagementEvent or
 * UserEngagementCoupon. Creating an instance also constructs a UserEngagementLifecycle, which
 * registers itself for activity and sign-in callbacks, so intents begin to be processed from that
 * point on.
 */
package com.galvivo.userengagement

import com.galvivo.ResultAPI
import com.galvivo.module.interfaces.HiveUserEngagement
import com.galvivo.module.interfaces.HiveUserEngagement.CouponListener
import com.galvivo.module.interfaces.HiveUserEngagement.UserEngagementListener
import org.json.JSONObject

internal class UserEngagementModular : HiveUserEngagement {

    init {
        // lifecycle 등록
        UserEngagementLifecycle()
    }

    override fun processUri(uri: String): Boolean {
        return UserEngagement.processUri(uri)
    }

    override fun setEngagementListener(listener: UserEngagementListener) {
        UserEngagement.engagementListener = listener
    }

    override fun setEngagementReady(isReady: Boolean): ResultAPI {
        return UserEngagement.setEngagementReady(isReady)
    }

    override fun consumeCoupon(couponCode: String, additionalInfo : String, listener: CouponListener) {
        // Wraps the public CouponListener in the internal listener type and passes the result,
        // code and message through unchanged.
        UserEngagement.consumeCoupon(couponCode, additionalInfo, object : UserEngagementCoupon.CouponListener {
            override fun onCouponConsume(result: ResultAPI, resultCode: Int, resultMessage: String) {
                listener.onCouponConsume(result, resultCode, resultMessage)
            }
        })
    }

    override fun isEventValid(eventUrl: String): Boolean {
        // A new UserEngagementEvent is built from the URL on each call. The URL is reported as
        // valid only when its validation result is OK.
        return (UserEngagementEvent(eventUrl).validationResult == UserEngagementEvent.ValidationResult.OK)
    }

    override fun isReadyToProcess(): Boolean {
        return UserEngagement.isReadyToProcess
    }

    override fun appendEventQueryParameters(jsonObject: JSONObject?): JSONObject {
        return UserEngagementEvent.appendQueryParameters(jsonObject)
    }

    override fun isRunningHandleEvent(): Boolean {
        return UserEngagement.isRunningHandleEvent
    }
}
