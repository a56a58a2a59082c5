/*
 * Implements Apple sign-in as an AuthV4 provider: login gets an authorization code from the
 * optional Apple sign-in module, exchanges it over the network for a user id and token, and stores
 * them in the inherited provider state. Friends and profile requests are answered with
 * not-supported results, and logout clears the stored token, user id and login flag. Results reach
 * listeners through the main-thread handler or toMainThread, except the early login failures,
 * which call the listener directly. Login returns success at once when a non-blank token and the
 * login flag are already held.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Network
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderAppleSignIn

internal object AuthV4ProviderAppleSignIn : AuthV4ProviderAdapter(AuthV4.ProviderType.SIGNIN_APPLE) {
    /**
     * Resolved once, on first access; it is null when the module is not registered or is not a
     * ProviderAppleSignIn, and lazy keeps that null for the object's lifetime.
     */
    private val appleSignIn: ProviderAppleSignIn? by lazy { (HiveModuleManager.getHiveModule(ProviderAppleSignIn::class.java.name) as? ProviderAppleSignIn) }

    /**
     * Sets providerUserId, userToken, userCode and isLogIn before invoking the callback, and only
     * when the request succeeds and both userId and token are non-blank; every failure leaves that
     * state untouched.
     */
    private fun getTokenWithAuthCode(idpType:AuthV4.ProviderType, authCode: String, redirectUri: String, callback: (ResultAPI) -> Unit) {
        LoggerImpl.d("[AuthV4ProviderSignInApple] getTokenWithAuthCode")

        AuthV4Network.getAuthIdpToken(idpType = idpType, code = authCode, redirectUri = redirectUri) { errorCode, userId, token ->
            val result: ResultAPI
            if(errorCode.isSuccess()) {
                if(userId.isNotBlank() && token.isNotBlank()) {
                    LoggerImpl.d("[AuthV4ProviderSignInApple] getTokenWithAuthCode, get userId and token")

                    myProviderInfo.providerUserId = userId
                    userToken = token
                    userCode = authCode
                    isLogIn = true
                    result = ResultAPI(0, ResultAPI.Code.Success, "")
                }
                else {
                    LoggerImpl.d("[AuthV4ProviderSignInApple] getTokenWithAuthCode, fail to get userId and token")

                    result = ResultAPI(-8,
                        ResultAPI.Code.AuthV4InvalidResponseData,
                        "getAuthIdpToken invalid response data(empty - token, userId")
                }
            }
            else {
                LoggerImpl.d("[AuthV4ProviderSignInApple] getTokenWithAuthCode, fail to do getAuthIdpToken")
                // The network error code is not passed on: a failed request reports the same -8
                // AuthV4InvalidResponseData as an empty response and differs only in the message.
                result = ResultAPI(-8,
                    ResultAPI.Code.AuthV4InvalidResponseData,
                    "getAuthIdpToken invalid response data")
            }

            callback(result)
        }
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[Provider SignInApple] GetFriends - not supported provider.")
        mainThreadHandler.post {
            listener.onProviderFriendsListener(ResultAPI(-2,
                ResultAPI.Code.AuthV4NotSupportedProviderType,
                "[Provider SignInApple] GetFriends - not supported provider."), null)
        }
    }

    /**
     * With a null listener, only the warning is logged and the posted block does nothing.
     */
    override fun getProfile() {
        getProfile(null)
    }

    override val isProvisionalKey: Boolean get() {
       // False when the module is absent or its service id is blank.
       return appleSignIn?.getAppleSignInServiceId()?.isNotBlank() ?: false
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d("[AuthV4ProviderSignInApple] SignInApple Login")

        if (null == appleSignIn) {
            LoggerImpl.w("[AuthV4ProviderSignInApple] login - SignInApple does not exist.")
            listener.onProviderLoginListener(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "SignInApple does not exist."))
            return
        }

        // The missing-module check comes first, so a missing module reports -13
        // CommonLibraryMissing and never the missing-key error.
        if (!isProvisionalKey) {
            LoggerImpl.w("[AuthV4ProviderSignInApple] login - Provisional key does not exist.")
            listener.onProviderLoginListener(ResultAPI(-1,
                    ResultAPI.Code.AuthV4ProviderMissingKey,"Provisional key does not exist"))
            return
        }

        val userToken = this.userToken
        // Both a non-blank token and isLogIn are required; logout clears both, so a login after
        // logout goes through the module again.
        if (null != userToken && isLogIn && userToken.isNotBlank()) {
            LoggerImpl.d("[AuthV4ProviderSignInApple] login userToken exist.")

            // main thread
            toMainThread(ResultAPI(), listener)
            return
        }

        // The local copy gives a stable non-null value for the callback below, which also reads
        // its redirect URI.
        val signInApple = appleSignIn
        if (signInApple != null) {
            signInApple.login(HiveActivity.recentActivity)  { resultAuthCode, result ->
                if(null != resultAuthCode && resultAuthCode.isNotBlank()) {
                    // The module's redirect URI is sent along with the code, and the exchanged
                    // result, success or failure, goes to the listener on the main thread.
                    getTokenWithAuthCode(idpType = idpType,
                        authCode = resultAuthCode,
                        redirectUri = signInApple.appleSignInUrlDefinedRedirectUri) {  result ->
                        LoggerImpl.d("[Provider SignInApple] Login, receive auth code")

                        // main thread
                        toMainThread(result, listener)
                    }
                }
                else {
                    // A null or blank code is reported as -6 AuthV4AppleCancel, with the module's
                    // result used as the message.
                    LoggerImpl.d("[Provider SignInApple] Login, fail to receive auth code")

                    // main thread
                    toMainThread(ResultAPI(-6, ResultAPI.Code.AuthV4AppleCancel, result), listener)
                }
            }
            return
        }
        listener.onProviderLoginListener(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "SignInApple does not exist."))
    }

    /**
     * Always reports success; userCode is left as it was.
     */
    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.w(AuthV4.TAG, "[Provider SignInApple] Logout")
        // del token
        userToken = null
        // userid blank
        myProviderInfo.providerUserId = ""
        // isLogIn = false
        isLogIn = false
        mainThreadHandler.post {
            LoggerImpl.d(AuthV4.TAG, "[Provider SignInApple] logout success.")
            // main thread
            toMainThread(ResultAPI(), listener)
        }
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.w(AuthV4.TAG, "[Provider SignInApple] GetProfile - not supported provider.")
        mainThreadHandler.post {
            listener?.onProviderGetProfileListener(ResultAPI(-2,
                ResultAPI.Code.AuthV4NotSupportedProviderType,
                "[Provider SignInApple] GetProfile - not supported provider."))
        }
    }

    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        // bRemoveProviderAlso is ignored, so this behaves exactly like the single-argument logout.
        logout(logoutListener)
    }
}
