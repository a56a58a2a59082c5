/*
 * On each activity start, checks whether the Google account signed in on the device still matches
 * the Google account stored for the player, and reports a changed account to the registered
 * check-provider listener. It reads shared state from AuthV4HelperLegacy, AuthV4Impl and
 * AuthV4ProviderGoogle, then runs a silent Google sign-in whose callback does the comparison.
 */
package com.galvivo.authv4.helper

import android.app.Activity

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.provider.AuthV4ProviderGoogle
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle

internal class ActivityStartListener : OnActivityLifecycle() {
    override fun onStart(activity: Activity) {
        super.onStart(activity)

        // False when there is no current player, no Google provider entry, or a blank Google
        // provider user id.
        val hasGoogle = AuthV4HelperLegacy.currentPlayer()
                ?.providerInfoData
                ?.get(AuthV4.ProviderType.GOOGLE)
                ?.providerUserId
                ?.isNotBlank() ?: false

        if (AuthV4Impl.checkProviderListener != null && AuthV4ProviderGoogle.isLogIn && hasGoogle) {
            val googleSignIn = AuthV4HelperLegacy.googleSignIn
            if (googleSignIn == null) {
                LoggerImpl.w("[AuthV4GoogleSignIn] googleSignIn is null.")
                return
            }

            // A report is sent only when the ids differ; the logging-only else branch also covers
            // a missing openId or a blank stored Google userId.
            googleSignIn.silentSignIn { signIn, msg, account ->
                // 구글 계정 자동로그인을 확인한다.
                // 다른 계정으로 로그인된 경우, 변경된 계정 정보를 알린다.
                if (signIn && account?.openId != null && !AuthV4ProviderGoogle.userId.isNullOrBlank()) {
                    if (AuthV4ProviderGoogle.userId != account.openId) {
                        LoggerImpl.d("[AuthV4GoogleSignIn] notifyChangedProviderInfo()")
                        AuthV4Impl.checkProviderListener?.onDeviceProviderInfo(
                            ResultAPI(),
                            AuthV4.ProviderInfo(AuthV4.ProviderType.GOOGLE, account.openId!!, googleSignIn.googleAppId)
                        )
                    }
                } else {
                    LoggerImpl.w("[AuthV4GoogleSignIn] checkProvider failed. : $msg")
                }
            }
        }
    }
}
