/*
 * Module contract keyed by the HiveAuthV4 class name, through which sign-in, disconnect, inquiry
 * and profile screens are reached. onStart and onStop each receive an Activity. Every listener
 * parameter is nullable, so a caller may pass no callback.
 */
package com.galvivo.module.interfaces

import android.app.Activity
import com.galvivo.AuthV4
import com.galvivo.module.HiveModule

interface HiveAuthV4 : HiveModule {
    override fun getHiveModuleName(): String = HiveAuthV4::class.java.name

    fun onStart(activity: Activity)

    fun onStop(activity: Activity)

    fun disconnect(providerName: String?, listener: AuthV4.AuthV4DisconnectListener?)

    fun signIn(providerType: AuthV4.ProviderType, tokenFromWeb: String?, listener: AuthV4.AuthV4SignInListener?)

    fun showInquiry(listener: AuthV4.AuthV4ShowInquiryListener?)

    fun showMyInquiry(listener: AuthV4.AuthV4ShowMyInquiryListener?)

    fun showProfile(playerId: Long, listener: AuthV4.AuthV4ShowProfileListener?)
}
