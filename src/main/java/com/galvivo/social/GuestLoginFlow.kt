/*
 * Finishes a guest login after the GuestLogin call. It trades the returned authorization code and
 * the PKCE verifier for OAuth tokens, stores them in SocialAccount and Property, and reads the uid
 * and session from AuthImpl. If the token exchange fails, the result becomes an invalid-session
 * error with an empty uid and session. It then switches to the main thread and either shows the
 * repayment screen (standalone mode with a RefundUser code) or completes the login.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthImpl
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.socialapi.AcaGetAuthToken
import com.galvivo.protocol.socialapi.GuestLogin
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun guestLoginFlow(
    aca: GuestLogin,
    loginResult: ResultAPI,
    verifier: String,
    param: SocialHive.GuestLoginParam,
    listener: SocialHive.AsyncRequestListener
){
    // Starts as the login call's outcome and is replaced only when the token exchange fails.
    var result = loginResult
    val authCode = aca.response.authorizationCode
    val authToken = Protocol<AcaGetAuthToken>().apply {
        autoRefreshOauthToken = false
        setParam(HiveKeys.KEY_appid, ConfigurationImpl.peppermintInitAppId)
        setParam(HiveKeys.KEY_client_id, Configuration.primaryClientId)
        setParam(HiveKeys.KEY_grant_type, "authorization_code")
        setParam(HiveKeys.KEY_code, authCode)
        setParam(HiveKeys.KEY_code_verifier, verifier)
    }.request()
    val tokenResponse: AcaGetAuthToken.AcaGetAuthTokenResponse = authToken.response
    val uid: String
    val uidSession: String
    // The exchange counts as a success only with both a success flag and a non-blank access token;
    // anything else takes the error branch.
    if(tokenResponse.isSuccess && tokenResponse.accessToken.isNotBlank()){
        // store oauth token
        SocialAccount.let {
            it.accessToken = tokenResponse.accessToken
            it.refreshToken = tokenResponse.refreshToken
        }
        // set guest session
        Property.INSTANCE.apply {
            // JSONObject.optString returns an empty string for a missing key, so the stored guest
            // session is overwritten even when the response lacks it.
            setValue(SocialKeys.PEPPERMINT_GUEST, aca.response.jsonResponseData.optString(SocialKeys.PEPPERMINT_GUEST))
            writeProperties()
        } // end of apply
        if(AuthImpl.peppermintCurrentUid.isNotBlank()) {
            Property.INSTANCE.apply {
                setValue(SocialKeys.PEPPERMINT_GUEST_UID, AuthImpl.peppermintCurrentUid)
                writeProperties()
            }
            // The guest session is moved into AuthImpl, and it is removed from the response data
            // together with the authorization code, because completeGuestLogin later receives that
            // data through aca.
            if(aca.response.jsonResponseData.has(SocialKeys.PEPPERMINT_GUEST)) {
                AuthImpl.peppermintCurrentSession = aca.response.jsonResponseData.optString(SocialKeys.PEPPERMINT_GUEST)
                aca.response.jsonResponseData.remove(SocialKeys.PEPPERMINT_GUEST)
                aca.response.jsonResponseData.remove(SocialKeys.AUTHORIZATION_CODE)
            } // end of if
        } // end of if
        uid = AuthImpl.peppermintCurrentUid
        uidSession = AuthImpl.peppermintCurrentSession
    } else {
        // -9 with SocialHIVEInvalidSession replaces the original code but keeps its error message.
        result = ResultAPI(-9, ResultAPI.Code.SocialHIVEInvalidSession, result.errorMessage)
        try {
            // The response data is replaced by the token endpoint's error code and message. A
            // failure while building it is swallowed, so the flow still reaches the completion
            // step.
            aca.response.jsonResponseData = JSONObject().apply {
                put("error_code", tokenResponse.resCode)
                put("error_msg", tokenResponse.resMsg)
            }
        } catch(e: Throwable) {

        }
        uid = ""
        uidSession = ""
    } // end of if

    // RefundUser can only still be set here when the token exchange succeeded, since the failure
    // branch overwrites the code.
    if(HiveLifecycle.isStandAlone && result.code == ResultAPI.Code.RefundUser){
        val account = HiveLifecycle.account
        account.let {
            // vid and vidSession are cleared, and the account is rebuilt from the guest uid, the
            // session, HiveLifecycle's device id and the SocialAccount token holder.
            it.vid = null
            it.uid = uid
            it.did = HiveLifecycle.did
            it.vidSession = null
            it.oauthToken = SocialAccount
            it.uidSession = uidSession
        }
        withContext(Dispatchers.Main){
            showGuestLoginRepayment(account, param, listener)
        }
    } else {
        withContext(Dispatchers.Main){
            completeGuestLogin(uid, uidSession, listener, result, aca)
        }
    }
}
