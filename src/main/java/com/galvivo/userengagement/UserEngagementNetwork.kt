/*
 * Sends a coupon-consume request through a Protocol client. The request carries the language, app
 * id, server id, coupon code, user vid and extra info taken from Platform, Configuration and the
 * signed-in account, and is authorized with the account's OAuth token when one exists.
 */
package com.galvivo.userengagement

import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Platform
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.userengagement.ConsumeCoupon
import com.galvivo.standalone.HiveLifecycle

internal object UserEngagementNetwork {
        fun consumeCoupon(couponCode: String, additionalInfo : String = "", callback: (ConsumeCoupon?) -> Unit) {
        Protocol<ConsumeCoupon>().also { protocol ->
            try {
                // A missing or non-numeric vid becomes 0, e.g. "abc" gives 0L and "123" gives
                // 123L.
                val vid = (HiveLifecycle.account.vid ?: "").toLongOrNull() ?: 0L
                protocol.setParam(HiveKeys.KEY_language, Platform.language)
                protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
                protocol.setParam(HiveKeys.KEY_server_id, Configuration.serverId)
                protocol.setParam(HiveKeys.KEY_coupon, couponCode)
                protocol.setParam(HiveKeys.KEY_user, vid)
                protocol.setParam(HiveKeys.KEY_additionalinfo, additionalInfo)
    
                HiveLifecycle.account.oauthToken?.also {
                    protocol.setOauthToken(it)
                }
            } catch (e: Exception) {
                // A failure while filling parameters is only logged; the request below is still
                // sent with whatever was set before the failure.
                Logger.w("Failed consumeCoupon()\nmessage: ${e.message}")
            }
        }.request {
            // The callback receives the response object, which may be null.
            callback(it)
        }
    }
}
