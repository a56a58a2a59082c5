package com.galvivo.module.interfaces.authv4.provider

import android.app.Activity
import com.galvivo.module.HiveModule

interface ProviderAppleSignIn : HiveModule {
    override fun getHiveModuleName(): String = ProviderAppleSignIn::class.java.name

    /**
     * The redirect URI the auth code is issued for; sent along when it is exchanged for a token.
     */
    val appleSignInUrlDefinedRedirectUri: String

    fun getAppleSignInServiceId(): String?

    /**
     * The listener receives the auth code, or null with a message.
     */
    fun login(activity: Activity, listener: (authCode: String?, message: String?) -> Unit)
}
