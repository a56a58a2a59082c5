/*
 * Exchanges an authorization code and codeVerifier for OAuth tokens, then continues the flow on
 * the main dispatcher. On success, the tokens go into SocialAccount, and uid, session token and
 * peppermint are written to Property and AuthImpl. On failure, the uid and sessionToken refs are
 * blanked and closeParam receives the error. Because uid and sessionToken are Ref.ObjectRef, the
 * caller and the later steps see these updates.
 */
package com.galvivo.social

import com.galvivo.auth.AuthImpl
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.socialapi.AcaGetAuthToken
import com.galvivo.standalone.HiveLifecycle
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun SocialDialog.loginSchemeRequest(
    code: String,
    uid: Ref.ObjectRef<String>,
    sessionToken: Ref.ObjectRef<String>,
    peppermint: String,
    resultCode: String,
    loginResult: JSONObject
) {
    // social api interface call
    val protocol = Protocol<AcaGetAuthToken>()
    protocol.autoRefreshOauthToken = false
    protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.peppermintInitAppId)
    protocol.setParam(HiveKeys.KEY_client_id, Configuration.primaryClientId)
    protocol.setParam(HiveKeys.KEY_grant_type, "authorization_code")
    protocol.setParam(HiveKeys.KEY_code, code)
    protocol.setParam(HiveKeys.KEY_code_verifier, codeVerifier)
    val rsp = protocol.request().response
    // A success response with a blank access token is treated as an error.
    if (rsp.isSuccess && rsp.accessToken.isNotBlank()) {
        SocialAccount.accessToken = rsp.accessToken
        SocialAccount.refreshToken = rsp.refreshToken

        // save uid, session, peppermint
        Property.INSTANCE.setValue(SocialKeys.UID, uid.element)
        Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, sessionToken.element)
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, peppermint)
        // Both guest entries are overwritten with empty strings. Nothing reaches storage until
        // writeProperties runs after all five setValue calls.
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST_UID, "")
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST, "")
        Property.INSTANCE.writeProperties()

        // auth account update
        AuthImpl.peppermintCurrentUid = uid.element
        AuthImpl.peppermintCurrentSession = sessionToken.element

        LoggerImpl.dL("SocialDialog handleLoginScheme, uid : ${uid.element}")
        // Only the session token is masked here; a null or empty token logs as an empty string.
        LoggerImpl.dL("SocialDialog handleLoginScheme, sessionToken : ${if (sessionToken.element.isNullOrEmpty()) "" else "****"}")
        LoggerImpl.dL("SocialDialog handleLoginScheme, peppermint : $peppermint")
    } else {
        // 비이상적으로 에러가 발생했을 경우 처리.
        uid.element = ""
        sessionToken.element = ""
        // If building the JSON throws, runCatching drops the exception and closeParam keeps its
        // previous value.
        runCatching {
            val error = JSONObject()
            error.put("error_code", rsp.resCode)
            error.put("error_msg", rsp.resMsg)

            closeParam = error
        }
    }

    // for Standalone
    val isStandalone = HiveLifecycle.isStandAlone
    val lifecycle = HiveLifecycle
    // Standalone repayment runs only when both conditions hold; for example, resultCode "2300"
    // outside standalone mode still goes to socialLoginScheme.
    if (isStandalone && resultCode == "2300") {
        val standaloneActivity = HiveLifecycle.account
        standaloneActivity.vid = null
        standaloneActivity.uid = uid.element
        standaloneActivity.did = lifecycle.did
        standaloneActivity.vidSession = null
        standaloneActivity.oauthToken = SocialAccount
        standaloneActivity.uidSession = sessionToken.element

        withContext(Dispatchers.Main) {
            socialLoginRepayment(standaloneActivity)
        }
    } else {
        withContext(Dispatchers.Main) {
            // Passes the SocialDialog receiver itself; on the failure path, uid and sessionToken
            // arrive here as empty strings.
            socialLoginScheme(uid, sessionToken, loginResult, this@loginSchemeRequest)
        }
    }
}
