/*
 * Logs in with Google through one of two sign-in modules, chosen from the configured Google
 * sign-in method. Login first checks that the module exists and has a server client id. It then
 * tries a silent sign-in and falls back to an interactive sign-in. Every successful path ends in
 * signInSuccessful, which fills in the provider id, token, name, photo and app id and sets
 * isLogIn. Logout asks the module to sign out and clears those same fields only if that succeeds.
 * Friends are never supported.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.GoogleSignInModule
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderGoogleCredentialSignIn
import com.galvivo.module.interfaces.authv4.provider.ProviderGoogleSignIn

internal object AuthV4ProviderGoogle : AuthV4ProviderAdapter(AuthV4.ProviderType.GOOGLE) {
    /**
     * Resolved on first use, so the configured method is read only once; an unregistered module or
     * a failed cast leaves it null for the object's lifetime.
     */
    private val googleSignInModule: GoogleSignInModule? by lazy {
        if (ConfigurationImpl.getGoogleSignInMethod() == Configuration.GoogleSignInMethod.GoogleSignIn) {
            (HiveModuleManager.getHiveModule(ProviderGoogleSignIn::class.java.name) as? ProviderGoogleSignIn)
        } else {
            (HiveModuleManager.getHiveModule(ProviderGoogleCredentialSignIn::class.java.name) as? ProviderGoogleCredentialSignIn)
        }
    }
    /**
     * Used only by the credential module: it limits the silent attempt to the first login call.
     */
    private var hasSilentSignInRun: Boolean = false

    override val isProvisionalKey: Boolean
        get() = !googleSignInModule?.googleServerClientId.isNullOrBlank()

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d("[AuthV4GoogleSignIn] login()")

        // Unlike getFriends, these early failures call the listener directly on the caller's
        // thread, not through mainThreadHandler.
        if (googleSignInModule == null) {
            LoggerImpl.w("[AuthV4GoogleSignIn] login - GoogleSignIn does not exist.")
            listener.onProviderLoginListener(ResultAPI(
                -13,
                ResultAPI.Code.CommonLibraryMissing,
                "GoogleSignIn does not exist.")
            )
            return
        }

        if (!isProvisionalKey) {
            listener.onProviderLoginListener(ResultAPI(
                -1,
                ResultAPI.Code.AuthV4ProviderMissingKey,
                "Provisional key does not exist")
            )
            return
        }

        googleSignInModule?.let {
            when (it) {
                is ProviderGoogleSignIn -> {
                    // The classic module tries silent sign-in on every login. On failure it falls
                    // back to interactive signIn, and a second failure reports -8 with statusCode
                    // as the message.
                    it.silentSignIn { success, statusCode, account ->
                        if (success && account != null) {
                            LoggerImpl.d("[AuthV4GoogleSignIn] silentSignIn Success.")
                            signInSuccessful(account, listener)
                        } else {
                            LoggerImpl.w("[AuthV4GoogleSignIn]: silentSignIn failed. : $statusCode\n Try signIn.")
                            it.signIn { success, statusCode, account ->
                                if (success && account != null) {
                                    LoggerImpl.d("[AuthV4GoogleSignIn] signIn Success.")
                                    signInSuccessful(account, listener)
                                } else {
                                    LoggerImpl.w("[AuthV4GoogleSignIn] signIn failed. : $statusCode")
                                    listener.onProviderLoginListener(
                                        ResultAPI(
                                            -8,
                                            ResultAPI.Code.AuthV4GoogleResponseFailLogin,
                                            statusCode
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
                is ProviderGoogleCredentialSignIn -> {
                    // The flag is set inside the silent callback whatever the outcome, so after
                    // the first attempt, even a failed one, every later login goes straight to
                    // interactive sign-in.
                    if (!hasSilentSignInRun) {
                        it.silentSignIn { success, statusCode, account ->
                            if (success && account != null) {
                                LoggerImpl.d("[AuthV4GoogleSignIn] silentSignIn Success.")
                                signInSuccessful(account, listener)
                            } else {
                                LoggerImpl.w("[AuthV4GoogleSignIn]: silentSignIn failed. : $statusCode\n Try signIn.")
                                processSignIn(it, listener)
                            }

                            hasSilentSignInRun = true
                        }
                    } else {
                        processSignIn(it, listener)
                    }
                }
                else -> {
                }
            }
        } ?: listener.onProviderLoginListener(ResultAPI(
            -1,
            ResultAPI.Code.AuthV4GoogleNotSupported,
            "Create the Google Api Client failed.")
        )
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.d("[AuthV4GoogleSignIn] logout()")

        // isLogIn becomes true only in signInSuccessful, so logout is refused with -6 unless a
        // sign-in succeeded on this object.
        if (!isLogIn) {
            listener.onProviderLogoutListener(ResultAPI(
                -6,
                ResultAPI.Code.AuthV4GoogleNeedSignIn,
                "Failed Sign-Out. Need Google Sign-In first.")
            )
            return
        }

        // A failed sign-out reports -8 with the module's statusCode and leaves the user fields and
        // isLogIn untouched.
        googleSignInModule?.signOut { success, statusCode ->
            if (success) {
                LoggerImpl.d("[AuthV4GoogleSignIn] signOut Success.")
                myProviderInfo.providerUserId = ""
                userToken = null
                userName = null
                userProfileImage = null
                myProviderInfo.providerAppId = null
                isLogIn = false

                listener.onProviderLogoutListener(ResultAPI(0, ResultAPI.Code.Success))
            } else {
                LoggerImpl.d("[AuthV4GoogleSignIn] signOut failed.")
                listener.onProviderLogoutListener(
                    ResultAPI(
                        -8,
                        ResultAPI.Code.AuthV4GoogleResponseFailLogout,
                        statusCode
                    )
                )
            }
        } ?: listener.onProviderLogoutListener(
            ResultAPI(
                -1,
                ResultAPI.Code.AuthV4GoogleNotSupported,
                "Create the Google Api Client failed."
            )
        )
    }

    override fun logout(
        logoutListener: ProviderLogoutListener,
        bRemoveProviderAlso: Boolean
    ) {
        // bRemoveProviderAlso is ignored here.
        logout(logoutListener)
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        // Since Google doesn't support gets the list of friends, returns 'Not support API'.
        LoggerImpl.w("[AuthV4GoogleSignIn] getFriends() - Google is not supported provider.")

        // Always answers -2 with a null list, posted to the main thread.
        mainThreadHandler.post {
            listener.onProviderFriendsListener(
                ResultAPI(
                    -2,
                    ResultAPI.Code.AuthV4ProviderNotSupportGetFriends,
                    "[AuthV4GoogleSignIn] getFriends() - Google is not supported provider."
                ),
                null
            )
        }
    }

    private fun processSignIn(
        credential: ProviderGoogleCredentialSignIn,
        listener: ProviderLoginListener
    ) {
        // Interactive sign-in for the credential module, with no silent attempt.
        credential.signIn { success, statusCode, account ->
            if (success && account != null) {
                LoggerImpl.d("[AuthV4GoogleSignIn] signIn Success.")
                signInSuccessful(account, listener)
            } else {
                LoggerImpl.w("[AuthV4GoogleSignIn] signIn failed. : $statusCode")
                listener.onProviderLoginListener(
                    ResultAPI(
                        -8,
                        ResultAPI.Code.AuthV4GoogleResponseFailLogin,
                        statusCode
                    )
                )
            }
        }
    }

    private fun signInSuccessful(
        account: GoogleSignInModule.GoogleAccount,
        listener: ProviderLoginListener
    ) {
        // A missing openId becomes an empty string, while a missing token, name or photo stays
        // null.
        myProviderInfo.providerUserId = account.openId ?: ""
        userToken = account.openIdToken

        userName = account.displayName
        userProfileImage = account.photoUrl
        myProviderInfo.providerAppId = googleSignInModule?.googleAppId
        isLogIn = true

        // The listener is called only after every field is set, so it already sees the new account
        // data.
        listener.onProviderLoginListener(ResultAPI(0, ResultAPI.Code.Success))
        LoggerImpl.d("[AuthV4GoogleSignIn] signInSuccessful: $myProviderInfo")
    }
}
