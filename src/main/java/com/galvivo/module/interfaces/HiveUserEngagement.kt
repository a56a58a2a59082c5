/*
 * Declares the user engagement module: it takes URIs, reports which event began or finished to a
 * registered listener, and consumes coupons through a CouponListener. InterworkApi ties each URI
 * path to the module that serves it via InterworkTarget, and getInterworkApi turns a path into
 * that constant. The module name sits in a companion constant so it can be read without an
 * instance.
 */
package com.galvivo.module.interfaces

import com.galvivo.ResultAPI
import com.galvivo.module.HiveModule
import org.json.JSONObject

interface HiveUserEngagement : HiveModule {
    /**
     * Returns the companion constant, so the instance name and MODULE_NAME are always the same
     * string.
     */
    override fun getHiveModuleName(): String = MODULE_NAME

    companion object {
        val MODULE_NAME: String = HiveUserEngagement::class.java.name
    }

    enum class EventType {
        EVENT_TYPE,
        PROMOTION_VIEW,
        OFFERWALL_VIEW,
        COUPON,
        AUTH_LOGIN_VIEW,
        SOCIAL_INQUIRY_VIEW,
        SOCIAL_MYINQUIRY_VIEW,
        SOCIAL_PROFILE_VIEW,
        EVENT,
        IAP_UPDATED,
        IAP_PURCHASE,
        IAP_PROMOTE,
        COMPANION,
        COMMUNITY_VIEW
    }

    enum class EventState {
        BEGIN,
        FINISH,
        START,
        END
    }

    /**
     * The module that handles an interwork API.
     */
    enum class InterworkTarget {
        AUTH,
        PROMOTION,
        SOCIAL,
        USERENGAGEMENT,
        IAP
    }

    /**
     * Several constants share a target: OFFERWALLSHOW and PROMOTIONOFFERWALL both go to PROMOTION,
     * SOCIALINQUIRY and SOCIALINQUERY both to SOCIAL, so two paths can reach one module.
     */
    enum class InterworkApi(val interworkTarget: InterworkTarget) {
        AUTHLOGIN(InterworkTarget.AUTH),
        OFFERWALLSHOW(InterworkTarget.PROMOTION),
        PROMOTIONOFFERWALL(InterworkTarget.PROMOTION),
        PROMOTIONSHOW(InterworkTarget.PROMOTION),
        PROMOTIONCOMPANION(InterworkTarget.PROMOTION),
        SOCIALINQUIRY(InterworkTarget.SOCIAL),
        SOCIALINQUERY(InterworkTarget.SOCIAL),
        SOCIALMYINQUIRY(InterworkTarget.SOCIAL),
        SOCIALPROFILE(InterworkTarget.SOCIAL),
        COMMUNITYSHOW(InterworkTarget.SOCIAL),
        SOCIALCOMMUNITY(InterworkTarget.SOCIAL),
        PROMOTIONCOUPON(InterworkTarget.USERENGAGEMENT),
        IAPPURCHASE(InterworkTarget.IAP),
        IAPPROMOTE(InterworkTarget.IAP),
        IAPUPDATED(InterworkTarget.IAP);

        companion object {
            /**
             * Maps the path of an interwork URI to its API: the path without its slashes, compared
             * to the constant names ignoring case, so "/iapupdated" gives IAPUPDATED. Any other path
             * gives null.
             */
            fun getInterworkApi(path: String): InterworkApi? {
                // Removes every slash, not just the leading one, so "/iap/updated" also gives
                // IAPUPDATED.
                val key = path.replace("/", "")
                // values() keeps declaration order and firstOrNull stops at the first match; the
                // names are distinct, so at most one can match.
                return values().firstOrNull { it.name.equals(key, ignoreCase = true) }
            }
        }
    }

    interface UserEngagementListener {
        fun onEngagement(result: ResultAPI, eventType: EventType, eventState: EventState, param: JSONObject?)
    }

    interface CouponListener {
        fun onCouponConsume(result: ResultAPI, resultCode: Int, resultMessage: String)
    }

    fun processUri(uri: String): Boolean

    fun setEngagementListener(listener: UserEngagementListener)

    fun setEngagementReady(isReady: Boolean): ResultAPI

    fun consumeCoupon(couponCode: String, additionalInfo: String, listener: CouponListener)

    fun isEventValid(eventUrl: String): Boolean

    fun isReadyToProcess(): Boolean

    /**
     * Takes a nullable object but always returns a non-null one.
     */
    fun appendEventQueryParameters(jsonObject: JSONObject?): JSONObject

    fun isRunningHandleEvent(): Boolean
}
