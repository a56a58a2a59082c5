/*
 * Builds and sends push-service requests through Protocol. Each function creates a Protocol with a
 * factory for its response type, fills in parameters, usually attaches the current account's OAuth
 * token, and hands the caller's callback to request. Parameters come from the HiveLifecycle
 * account, ConfigurationImpl, Android device info and values stored in Property under PushKeys.
 * Exceptions while building parameters are only logged, so a request can still go out with partial
 * parameters. Building the identifier may write a fetched device ID back into the account object,
 * which is shared state that later calls see.
 */
package com.galvivo.push

import android.os.Bundle

import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys.*
import com.galvivo.core.put
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.pushv4.AgreementInfo
import com.galvivo.protocol.pushv4.FcmInfo
import com.galvivo.protocol.pushv4.Opens
import com.galvivo.protocol.pushv4.SenderId
import com.galvivo.protocol.pushv4.Tokens
import com.galvivo.standalone.HiveLifecycle

import java.util.ArrayList

import org.json.JSONObject

internal object PushNetwork {
    @Deprecated("4.14.0")
    fun agreementInfo(hiveAccount: HiveLifecycle.HiveAccount?, callback: (AgreementInfo) -> Unit) {
        // The factory builds a new AgreementInfo through its no-argument constructor by
        // reflection, so that class must keep one; every function here uses the same pattern for
        // its own response type.
        val protocol = Protocol { AgreementInfo::class.java.getDeclaredConstructor().newInstance() }

        val identifier = JSONObject()
        try {
            // A null argument falls back to the current HiveLifecycle account.
            val account = hiveAccount ?: HiveLifecycle.account
            // vidType picks the field name: "v1" sends vid under KEY_vid and "v4" under
            // KEY_playerId; any other type, or null, leaves vid out entirely.
            if ("v1" == account.vidType) {
                identifier.put(KEY_vid, account.vid)
            } else if ("v4" == account.vidType) {
                identifier.put(KEY_playerId, account.vid)
            }
            // The `?.isNotBlank() == true` form treats a null uid the same as a blank one, so
            // neither is sent.
            if (account.uid?.isNotBlank() == true) {
                identifier.put(KEY_uid, account.uid)
            }
            if (account.did?.isNotBlank() == true) {
                identifier.put(KEY_did, account.did)
            } else {
                // When the account has no usable did, the device ID from HiveLifecycle is sent and
                // also stored into account.did, so later identifier building reuses it.
                val deviceIdentifier = HiveLifecycle.getDid()
                if (deviceIdentifier?.isNotBlank() == true) {
                    identifier.put(KEY_did, deviceIdentifier)
                    account.did = deviceIdentifier
                }
            }
        } catch (e: Exception) {
            LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (identifier) Exception: $e")
        }

        val app = JSONObject()
        try {
            val configuration = ConfigurationImpl

            app.put(KEY_appid, configuration.appId)
            // The same Android.appVersion value is sent as both the display version and the
            // version.
            app.put(KEY_app_version_display, Android.appVersion)
            app.put(KEY_version, Android.appVersion)
            app.put(KEY_sdk_version, Configuration.hiveSDKVersion)
            app.put(KEY_game_language, configuration.hiveLanguage)
            app.put(KEY_server_id, configuration.serverId)
        } catch (e: Exception) {
            LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (app) Exception: $e")
        }

        try {
            protocol.apply {
                setParam(KEY_identifier, identifier)
                setParam(KEY_app, app)

                // The OAuth token is always taken from HiveLifecycle.account, even when a
                // different hiveAccount was passed in.
                val oauthToken = HiveLifecycle.account.oauthToken
                if (oauthToken != null) {
                    setOauthToken(oauthToken)
                }
            }
        } catch (e: Exception) {
            LoggerImpl.w(Push.TAG, "[PushNetwork] agreementInfo Exception: $e")
        }

        // The request is sent even if the blocks above threw, with whatever parameters were set.
        protocol.request(callback)
    }

    /**
     * Sends no parameters; only the OAuth token is attached when one exists.
     */
    fun fcmInfo(callback: (FcmInfo) -> Unit) {
        val protocol = Protocol { FcmInfo::class.java.getDeclaredConstructor().newInstance() }

        val oauthToken = HiveLifecycle.account.oauthToken
        if (oauthToken != null) {
            protocol.setOauthToken(oauthToken)
        }

        protocol.request(callback)
    }

    /**
     * Copies every top-level key of the JSON string in the bundle's "open" extra into the request
     * unchanged, e.g. {"a":1,"b":"x"} becomes params a=1 and b="x". A missing extra adds nothing.
     * Malformed JSON is logged and the request is sent without parameters. No OAuth token is
     * attached here.
     */
    fun opens(data: Bundle, callback: (Opens) -> Unit) {
        val protocol = Protocol { Opens::class.java.getDeclaredConstructor().newInstance() }

        try {
            val value = data.getString("open")
            if (null != value) {
                val jsonObject = JSONObject(value)
                val keys = jsonObject.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    protocol.setParam(key, jsonObject[key])
                }
            }
        } catch (e: java.lang.Exception) {
            LoggerImpl.w(Push.TAG, "[PushNetwork] opens Exception: $e")
        }

        protocol.request(callback)
    }

    fun senderId(callback: (SenderId, senderIds: ArrayList<String>?) -> Unit) {
        val protocol = Protocol { SenderId::class.java.getDeclaredConstructor().newInstance() }

        try {
            protocol.setParam(KEY_appid, ConfigurationImpl.appId)
        } catch (e: java.lang.Exception) {
            LoggerImpl.w(Push.TAG, "[PushNetwork] sender Exception: $e")
        }

        // Passes the response together with its senderIds list, which may be null, to the
        // callback.
        protocol.request { response ->
            callback(response, response.response.senderIds)
        }
    }

    /**
     * Returns false without sending anything when the stored token for the market is null or
     * blank, or when the account has no vid, uid or did. Otherwise it returns true after issuing
     * the request, even when building parameters threw partway.
     */
    fun tokens(
        hiveAccount: HiveLifecycle.HiveAccount?,
        remotePush: Push.RemotePush?,
        remotePushType: PushImpl.RemotePushType,
        logMessage: String,
        callback: (Tokens) -> Unit
    ): Boolean {
        val protocol = Protocol { Tokens::class.java.getDeclaredConstructor().newInstance() }

        try {
            val account = hiveAccount ?: HiveLifecycle.account
            // Without an explicit RemotePush, the agreement flags are read as stored strings that
            // default to "false"; toBoolean yields true only for "true", ignoring case.
            val rp: Push.RemotePush = remotePush ?: Push.RemotePush(
                Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE, false.toString()).toBoolean(),
                Property.INSTANCE.getValue(PushKeys.IS_AGREE_NIGHT, false.toString()).toBoolean()
            )

            val senderId: String?
            var token: String?
            var market: String
            // The when is exhaustive over the enum, so each branch must assign market, token and
            // senderId; only FCM carries a sender ID.
            when (remotePushType) {
                PushImpl.RemotePushType.FCM -> {
                    market = "google"
                    token = Property.INSTANCE.getValue(PushKeys.REGID_FCM)
                    senderId = Property.INSTANCE.getValue(PushKeys.FCM_SENDER_ID)
                }
                PushImpl.RemotePushType.ADM -> {
                    market = "amazon"
                    token = Property.INSTANCE.getValue(PushKeys.REGID_AMAZON)
                    senderId = null
                }
                PushImpl.RemotePushType.FA2U -> {
                    market = "facebook"
                    token = Property.INSTANCE.getValue(PushKeys.REGID_FACEBOOK)
                    senderId = null
                }
            }
            if (token.isNullOrBlank()) {
                LoggerImpl.w(Push.TAG, "[PushNetwork.tokens] Push ($remotePushType) regId is empty.")
                return false
            }

            val device = JSONObject()
            try {
                device.put(KEY_country, Android.country)
                device.put(KEY_language, Android.language)
                device.put(KEY_model, Android.deviceModel)
            } catch (e: java.lang.Exception) {
                LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (device) Exception: $e")
            }

            val identifier = JSONObject()
            try {
                if ("v1" == account.vidType) {
                    identifier.put(KEY_vid, account.vid)
                } else if ("v4" == account.vidType) {
                    identifier.put(KEY_playerId, account.vid)
                }
                if (account.uid?.isNotBlank() == true) {
                    identifier.put(KEY_uid, account.uid)
                }
                if (account.did?.isNotBlank() == true) {
                    identifier.put(KEY_did, account.did)
                } else {
                    val deviceIdentifier = HiveLifecycle.getDid()
                    if (deviceIdentifier?.isNotBlank() == true) {
                        identifier.put(KEY_did, deviceIdentifier)
                        account.did = deviceIdentifier
                    }
                }
            } catch (e: java.lang.Exception) {
                LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (identifier) Exception: $e")
            }

            // Checks the account fields, not the identifier JSON; a did fetched above counts here
            // because it was written back into account.did.
            if (account.vid == null && account.uid == null && account.did == null) {
                LoggerImpl.w(Push.TAG, "[PushNetwork.tokens] Push ($remotePushType) identifier is empty.")
                return false
            }

            val agreement = JSONObject()
            try {
                // Agreements are sent as 1 or 0 rather than booleans.
                agreement.put(KEY_notice, if (rp.isAgreeNotice) 1 else 0)
                agreement.put(KEY_night, if (rp.isAgreeNight) 1 else 0)
            } catch (e: java.lang.Exception) {
                LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (agreement) Exception: $e")
            }

            val app = JSONObject()
            try {
                val configuration = ConfigurationImpl

                app.put(KEY_appid, configuration.appId)
                app.put(KEY_app_version_display, Android.appVersion)
                app.put(KEY_version, Android.appVersion)
                app.put(KEY_sdk_version, Configuration.hiveSDKVersion)
                app.put(KEY_game_language, configuration.hiveLanguage)
                app.put(KEY_server_id, configuration.serverId)
            } catch (e: java.lang.Exception) {
                LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (app) Exception: $e")
            }

            val timezone = ConfigurationImpl.hiveTimeZone

            val log = JSONObject()
            try {
                // Epoch milliseconds divided to whole seconds, e.g. 12,345 ms gives 12.
                val time = System.currentTimeMillis() / 1000
                log.put(KEY_msg, logMessage)
                log.put(KEY_timestamp, time)
            } catch (e: java.lang.Exception) {
                LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (log) Exception: $e")
            }

            protocol.apply {
                setParam(KEY_os, "android")
                setParam(KEY_market, market)
                setParam(KEY_token, token)
                // The sender ID is sent only when non-blank, so ADM and FA2U requests never
                // include it.
                if (senderId?.isNotBlank() == true) {
                    setParam(KEY_senderId, senderId)
                }
                setParam(KEY_device, device)
                setParam(KEY_identifier, identifier)
                setParam(KEY_agreement, agreement)
                setParam(KEY_app, app)
                setParam(KEY_timezone, timezone)
                setParam(KEY_log, log)

                val oauthToken = HiveLifecycle.account.oauthToken
                if (oauthToken != null) {
                    setOauthToken(oauthToken)
                }
            }
        } catch (e: java.lang.Exception) {
            // Any exception from the steps above lands here, including one before the early-return
            // checks; it is only logged and the request below is still sent.
            LoggerImpl.w(Push.TAG, "[PushNetwork] tokens Exception: $e")
        }

        protocol.request(callback)

        return true
    }
}
