/*
 * Declares the analytics consent mode module: it sets a default privacy policy URL and shows the
 * consent screen, either unconditionally or only when required, answering through
 * Analytics.ConsentModeListener.
 */
package com.galvivo.module.interfaces.analytics

import android.app.Activity
import com.galvivo.Analytics
import com.galvivo.module.HiveModule

interface ConsentMode : HiveModule {
    override fun getHiveModuleName(): String = ConsentMode::class.java.name

    fun setDefaultPrivacyPolicyUrl(url: String)

    fun showConsentMode(activity: Activity, consentMode: Analytics.ConsentMode?, listener: Analytics.ConsentModeListener)

    fun showConsentModeIfRequire(
        activity: Activity,
        checkCmp: Boolean,
        consentMode: Analytics.ConsentMode?,
        listener: Analytics.ConsentModeListener
    )
}
