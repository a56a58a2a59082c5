/*
 * Connects an optional Telegram module to the AuthV4 provider contract and allows login only when
 * a bot id is configured. A successful login copies the module's id, name and token into
 * providerUserId, userName and userToken, and sets isLogIn. Logout clears the user fields and
 * reports success from a posted task. Friends lookups are refused with code -2.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderTelegram

internal object AuthV4ProviderTelegram : AuthV4ProviderAdapter(AuthV4.ProviderType.TELEGRAM) {

    private val providerTelegram: ProviderTelegram? by lazy { HiveModuleManager.getHiveModule(ProviderTelegram::class.java.name) as? ProviderTelegram }

    /**
     * True only when the module is present and its telegramBotId is non-blank; a null module, a
     * null id or a whitespace-only id all give false.
     */
    override val isProvisionalKey: Boolean
        get() {
            providerTelegram?.telegramBotId?.let {
                if(it.isNotBlank()) {
                    return true
                }
            }

            return false
        }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d("[AuthV4Telegram] Telegram Login")

        providerTelegram?.let { telegram ->

            if(!isProvisionalKey) {
                LoggerImpl.w("[AuthV4Telegram] login - Provisional key does not exist.")
                listener.onProviderLoginListener(ResultAPI(-1, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist"))
                // Because let is inline, this return leaves login itself, so the module is never
                // called without a bot id.
                return
            }

            telegram.login(HiveActivity.recentActivity) { id, name, token, errorString ->
                when {
                    // A blank id or token is treated as a cancel (-6), with the module's
                    // errorString as the message; name may be null and is not checked. The
                    // existing provider state is left unchanged on this path.
                    id.isNullOrBlank() || token.isNullOrBlank() -> {
                        LoggerImpl.d("[AuthV4Telegram] Login, fail to receive data.")
                        toMainThread(ResultAPI(-6, ResultAPI.Code.AuthV4ProviderLoginCancel, errorString), listener)
                    }
                    else -> {
                        LoggerImpl.d(
                            "[AuthV4Telegram] Login success." +
                                    "\n    id: $id\n" +
                                    "    name: $name\n"
                        )
                        myProviderInfo.providerUserId = id
                        userName = name
                        userToken = token
                        isLogIn = true
                        toMainThread(ResultAPI(), listener)
                    }
                }
            }
        } ?: run {
            LoggerImpl.w("[AuthV4Telegram] login - Telegram does not exist.")
            listener.onProviderLoginListener(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "Telegram does not exist."))
            return
        }

    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[AuthV4Telegram] GetFriends - not supported provider.")
        mainThreadHandler.post {
            listener.onProviderFriendsListener(ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, "[AuthV4Telegram] GetFriends - not supported provider."), null)
        }
    }

    override fun logout(listener: ProviderLogoutListener) {
        // Clears userCode, providerUserId, userName and isLogIn; the result is posted to
        // mainThreadHandler and then passed through toMainThread.
        LoggerImpl.w(AuthV4.TAG, "[AuthV4Telegram] Logout")
        userCode = null
        myProviderInfo.providerUserId = ""
        userName = null
        isLogIn = false

        mainThreadHandler.post {
            LoggerImpl.d(AuthV4.TAG, "[AuthV4Telegram] logout success.")
            AuthV4ProviderAdapter.toMainThread(ResultAPI(), listener)
        }
    }

    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        // bRemoveProviderAlso has no effect here.
        logout(logoutListener)
    }
}
