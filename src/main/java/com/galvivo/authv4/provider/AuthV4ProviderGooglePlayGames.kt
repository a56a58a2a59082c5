/*
 * Adapts a Google Play Games module, looked up once on first use, to the AuthV4 provider contract.
 * login first asks the module whether the player is already authenticated and falls back to an
 * interactive signIn; any path that yields a non-empty auth code goes to signInSuccessful. That
 * method trades the code and the module's redirect URI for a user id and token through
 * AuthV4Network.getAuthIdpToken, then stores them in inherited provider state and sets isLogIn.
 * logout clears the same state, and getPlayerId repeats the silent check without the sign-in
 * fallback.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Network
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderGooglePlayGames

internal object AuthV4ProviderGooglePlayGames : AuthV4ProviderAdapter(AuthV4.ProviderType.GOOGLE_PLAY_GAMES) {
    /**
     * lazy caches whatever the first lookup returns, including null, so a module registered after
     * first access is not seen; the safe cast also gives null when the registered object is not a
     * ProviderGooglePlayGames.
     */
    private val googlePlayGamesModule by lazy {
        HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as? ProviderGooglePlayGames
    }

    /**
     * Both the auth code and the module's redirect URI must be non-blank; if either is blank, the
     * callback gets AuthV4ProviderLoginError with no network request, and the message names the
     * auth code even when only the URI is missing.
     */
    private fun signInSuccessful(authCode: String, callback: ((ResultAPI, userId: String?, token: String?) -> Unit)) {
        LoggerImpl.dL("[AuthV4ProviderGooglePlayGames] signInSuccessful()")
        LoggerImpl.dR("[AuthV4ProviderGooglePlayGames] signInSuccessful()")

        val playGamesRedirectUri = googlePlayGamesModule?.playGamesRedirectUri
        if (authCode.isNotBlank() && !playGamesRedirectUri.isNullOrBlank()) {

            AuthV4Network.getAuthIdpToken(idpType, authCode, playGamesRedirectUri) { resultApi, userId, token ->
                val result =
                    if (resultApi.isSuccess) {
                        // Stored state changes only when the request succeeded and both values are
                        // non-blank, so a partial response leaves earlier values untouched.
                        if (userId.isNotBlank() && token.isNotBlank()) {
                            LoggerImpl.d("[AuthV4ProviderGooglePlayGames] getTokenWithAuthCode, get userId and token")

                            // providerUserId, userToken and isLogIn are the fields that logout
                            // resets.
                            myProviderInfo.providerUserId = userId
                            userToken = token

                            isLogIn = true
                            resultApi
                        } else {
                            LoggerImpl.w("[AuthV4ProviderGooglePlayGames] getTokenWithAuthCode, fail to get userId and token")
                            ResultAPI(
                                -8,
                                ResultAPI.Code.AuthV4InvalidResponseData,
                                "getAuthIdpToken invalid response data(empty - token, userId"
                            )
                        }
                    } else {
                        LoggerImpl.w("[AuthV4ProviderGooglePlayGames] getTokenWithAuthCode, fail to do getAuthIdpToken")
                        ResultAPI(
                            -8,
                            ResultAPI.Code.AuthV4InvalidResponseData,
                            "getAuthIdpToken invalid response data"
                        )
                    }

                // The callback reads the stored fields rather than the response values, so on
                // failure it receives whatever was stored before, such as an earlier login or the
                // values logout cleared.
                callback(result, myProviderInfo.providerUserId, userToken)
            }
        } else {
            callback(
                ResultAPI(
                    -8,
                    ResultAPI.Code.AuthV4ProviderLoginError,
                    "Auth Code is empty."
                ), null, null
            )
        }
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w("[AuthV4GooglePlayGames] getFriends() - Google is not supported provider.")

        // Posting to the main thread means the listener runs after getFriends has returned, never
        // inside the call.
        mainThreadHandler.post {
            val resultAPI = ResultAPI(
                -2,
                ResultAPI.Code.AuthV4ProviderNotSupportGetFriends,
                "[AuthV4GooglePlayGames] getFriends() - Google is not supported provider."
            )
            listener.onProviderFriendsListener(resultAPI, null)
        }
    }

    /**
     * Silent check only: if the module reports no auth code, the callback gets failReason with
     * AuthV4GoogleResponseFailPGSGetPlayerId and no interactive sign-in is tried. A missing module
     * is reported synchronously with code -13.
     */
    fun getPlayerId(callback: ((resultApi: ResultAPI, resultUserId: String?, resultToken: String?) -> Unit)) {
        googlePlayGamesModule?.run {
            isAuthenticated { authCode, failReason ->
                if (authCode.isNotEmpty()) {
                    LoggerImpl.d("[AuthV4GooglePlayGames] getPlayerId - Authenticated")
                    signInSuccessful(authCode, callback)
                } else {
                    LoggerImpl.w("[AuthV4GooglePlayGames] getPlayerId - Authenticated failed.\nfailReason = $failReason")
                    val resultApi = ResultAPI(
                        -8,
                        ResultAPI.Code.AuthV4GoogleResponseFailPGSGetPlayerId,
                        failReason
                    )
                    callback(resultApi, null, null)
                }
            }
        } ?: run {
            LoggerImpl.w("[AuthV4GooglePlayGames] getPlayerId - Create the Google Api Client failed.")
            callback(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "GooglePlayGames does not exist."
                ), null, null
            )
        }
    }

    /**
     * False when the module is missing, because the null-safe call gives null and isNullOrBlank is
     * true for null; true only when the server client id is non-blank.
     */
    override val isProvisionalKey: Boolean
        get() = !googlePlayGamesModule?.playGamesServerClientId.isNullOrBlank()

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d("[AuthV4GooglePlayGames] login()")

        // The module check comes first, so a missing module reports CommonLibraryMissing rather
        // than AuthV4ProviderMissingKey.
        if (googlePlayGamesModule == null) {
            LoggerImpl.w("[AuthV4GooglePlayGames] login - GooglePlayGames does not exist.")
            listener.onProviderLoginListener(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "GooglePlayGames does not exist."
                )
            )
            return
        }

        if (!isProvisionalKey) {
            LoggerImpl.w("[AuthV4GooglePlayGames] login - Provisional key does not exist.")
            listener.onProviderLoginListener(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4ProviderMissingKey,
                    "Provisional key does not exist"
                )
            )
            return
        }

        googlePlayGamesModule?.run {
            // The failure reason from the silent check is dropped; an empty code just leads to the
            // interactive signIn below.
            isAuthenticated { authCode, _ ->
                if (authCode.isNotEmpty()) {
                    LoggerImpl.d("[AuthV4GooglePlayGames] login - Authenticated")
                    signInSuccessful(authCode) { resultApi, _, _ ->
                        listener.onProviderLoginListener(resultApi)
                    }

                } else {
                    googlePlayGamesModule?.run {
                        // Only this interactive path passes the module's failure message on to the
                        // listener.
                        signIn { authCode, failMessage ->
                            if (authCode.isNotEmpty()) {
                                LoggerImpl.d("[AuthV4GooglePlayGames] login - Sign-In successful.")
                                signInSuccessful(authCode) { resultApi, _, _ ->
                                    listener.onProviderLoginListener(resultApi)
                                }

                            } else {
                                LoggerImpl.w("[AuthV4GooglePlayGames] login - Sign-In failed : $failMessage")

                                listener.onProviderLoginListener(
                                    ResultAPI(
                                        -8,
                                        ResultAPI.Code.AuthV4ProviderLoginError,
                                        failMessage
                                    )
                                )
                            }
                        }
                    }
                }
            }
        } ?: run {
            LoggerImpl.w("[AuthV4GooglePlayGames] login - Create the Google Api Client failed.")
            listener.onProviderLoginListener(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4InvalidProviderType,
                    "Create the Google Api Client failed."
                )
            )
        }
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.d("[AuthV4GooglePlayGames] logout()")

        // State is cleared only while logged in, but the listener is notified in both cases with a
        // default-constructed ResultAPI.
        if (isLogIn) {
            myProviderInfo.providerUserId = ""
            myProviderInfo.providerAppId = null

            userName = null
            userProfileImage = null
            userToken = null

            isLogIn = false
        }

        listener.onProviderLogoutListener(ResultAPI())
    }

    /**
     * bRemoveProviderAlso is ignored; both overloads behave the same.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

}
