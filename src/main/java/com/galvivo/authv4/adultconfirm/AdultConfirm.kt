/*
 * Runs two server checks for the current account on an IO coroutine and reports each result to a
 * caller-supplied callback. show() sends app, device and account fields to the adult check
 * endpoint. A "Y" verdict hands the activity and the returned auth URL to the identity
 * verification screen, and that screen's callback feeds the listener. "N", unrecognised verdicts
 * and network failures become ResultAPI values delivered on the main thread. getHashedDi()
 * requests a hashed DI for the account's vid and maps the reply to success, network error or
 * invalid response. Both methods read the account values from HiveLifecycle at the moment of the
 * call.
 */
package com.galvivo.authv4.adultconfirm

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.authv4.IdentityVerification
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.adultconfirm.AdultCheck
import com.galvivo.protocol.adultconfirm.DiHash
import com.galvivo.standalone.HiveLifecycle
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

public object AdultConfirm : com.galvivo.module.interfaces.authv4.AdultConfirm {
    /**
     * Only delegates to the interface's default implementation, so the module name comes from
     * there.
     */
    override fun getHiveModuleName(): String {
        return super.getHiveModuleName()
    }

    override fun show(activity: Activity, listener:(ResultAPI, IdentityVerification.Identity?) -> Unit) {
        LoggerImpl.d("[AdultConfirm] show()")
        // The request and response parsing run on the IO dispatcher so the network call stays off
        // the caller's thread. Only the final listener call is switched back to Main.
        CoroutineScope(Dispatchers.IO).launch {
            // This starting value survives only on the "Y" path, because every other branch
            // overwrites it.
            var resultAPI = ResultAPI(ResultAPI.RESULT_COMMON_UNKNOWN, ResultAPI.Code.CommonUnknown, "")
            Protocol.invoke<AdultCheck>().run {
                this.setParam(HiveKeys.KEY_api, "adult_auth_check")
                this.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                this.setParam(HiveKeys.KEY_appversion, Android.appVersion)
                this.setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                this.setParam(HiveKeys.KEY_did, HiveLifecycle.getDid())
                this.setParam(HiveKeys.KEY_country, Android.country)
                this.setParam(HiveKeys.KEY_uid, HiveLifecycle.account.uid)
                this.setParam(HiveKeys.KEY_uid_sessionkey, HiveLifecycle.account.uidSession)
                this.setParam(HiveKeys.KEY_vid, HiveLifecycle.account.vid)
                this.setParam(HiveKeys.KEY_vid_sessionkey, HiveLifecycle.account.vidSession)
                this.setParam(HiveKeys.KEY_vid_type, HiveLifecycle.account.vidType)
                this.setParam(HiveKeys.KEY_world, ConfigurationImpl.serverId)
                val responseResult = this.request()
                val response = responseResult.response
                // A failed transport result skips verdict parsing entirely and ends up in the -5
                // network error branch.
                if (response.result.isSuccess) {
                    val adultConfirmResult = response.adultConfirmResult
                    val adultConfirmResultMsg = response.adultConfirmResultMsg
                    val contentJSONObj = response.contentJSONObject
                    val authURL = contentJSONObj.optString("auth_url")
                    // The verdict is uppercased with a fixed locale, so "y" and "n" also match. A
                    // null verdict falls to the else branch and yields the -8 invalid response
                    // error.
                    when (adultConfirmResult?.uppercase(Locale.US)) {
                        "Y" -> {
                            // 성인인증이 필요한 유저이므로 본인인증 화면을 띄움.
                            LoggerImpl.d("[AdultConfirm] need adult confirm.($adultConfirmResultMsg)")
                            // The identity verification callback is forwarded to the listener
                            // unchanged, without the Main dispatcher switch used at the end of
                            // show().
                            com.galvivo.authv4.identityverification.IdentityVerification.show(activity, authURL) { resultAPI1, identity ->
                                listener.invoke(resultAPI1, identity)
                            }
                        }
                        "N" -> {
                            resultAPI = ResultAPI(0, ResultAPI.Code.Success, "[AdultConfirm] adult confirm skip.($adultConfirmResultMsg)")
                        }
                        else -> {
                            resultAPI = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidServerResponse, "[AdultConfirm] adult check response error.($adultConfirmResultMsg)")
                        }
                    }
                } else {
                    resultAPI = ResultAPI(-5, ResultAPI.Code.AuthV4NetworkError, "[AdultConfirm] adult check network error.(${response.result.message})")
                }
            }
            // The "Y" branch leaves resultAPI at its initial value. Whether the listener is also
            // called here for that branch therefore depends on that value's errorCode being -99.
            if (resultAPI.errorCode != -99) {
                LoggerImpl.w(resultAPI.toString())
                withContext(Dispatchers.Main) {
                    listener.invoke(resultAPI, null)
                }
            }
        }
    }

    override fun getHashedDi(listener: (ResultAPI, String?) -> Unit) {
        LoggerImpl.d("[AdultConfirm] getHashedDi()")
        CoroutineScope(Dispatchers.IO).launch {
            // Only the app id, vid and vid type are sent, so the hash is tied to the account's
            // vid. No uid or session key is included.
            val responseResult = Protocol.invoke<DiHash>().run {
                this.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                this.setParam(HiveKeys.KEY_vid, HiveLifecycle.account.vid)
                this.setParam(HiveKeys.KEY_vid_type, HiveLifecycle.account.vidType)
                return@run this.request()
            }
            val response = responseResult.response
            // Main Thread로 전환 후 Listener 동작
            withContext(Dispatchers.Main) {
                // Success needs both a successful response and a non-blank hash. For example, a
                // successful reply with an empty diHash skips this branch and reaches the -8
                // branch, unless result reports a failure.
                if (response.isSuccess && !response.diHash.isNullOrBlank()) {
                    LoggerImpl.d("[AdultConfirm] getHashedDi success: (${response.diHash})")
                    listener.invoke(ResultAPI(), response.diHash)
                } else if (response.result.isFailure) {
                    val message =
                        "[AdultConfirm] getHashedDi network error: ${response.result.message}(${response.httpStatusCode})"
                    LoggerImpl.w(message)
                    listener.invoke(
                        ResultAPI(
                            -5,
                            ResultAPI.Code.AuthV4NetworkError,
                            message
                        ), null
                    )
                } else {
                    val message = "[AdultConfirm] getHashedDi response error: (${response.resultMsg})"
                    LoggerImpl.w(message)
                    listener.invoke(
                        ResultAPI(
                            -8,
                            ResultAPI.Code.AuthV4InvalidServerResponse,
                            message
                        ), null
                    )
                }
            }
        }
    }

    /**
     * Builds a new map on every call, with a single entry that maps this module's check name to
     * its version string.
     */
    override fun getVersionInfo(): MutableMap<String, String> {
        val versions = HashMap<String, String>()
        versions[ModuleCheckName.hive_Authv4_Adult_Confirm] = "25.8.0"
        return versions
    }
}
