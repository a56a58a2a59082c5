package com.galvivo.module.interfaces.authv4

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.core.Scheme
import com.galvivo.module.HiveModule

interface IdentityVerification : HiveModule {
    override fun getHiveModuleName(): String = IdentityVerification::class.java.name

    /**
     * Outcome of an identity verification: the result code and message, the scheme the page
     * ended with (null when it was closed without one) and the values read from that scheme.
     */
    data class Identity(
        val code: Int,
        val message: String?,
        val scheme: Scheme?,
        val phoneNumber: String?,
        val phoneCode: String?,
        val birymd: String?,
        val signature: String?,
        val signatureResultCode: String?
    )

    /**
     * Opens the verification page at authUrl, or at the default address when it is null or blank.
     */
    fun show(activity: Activity, authUrl: String?, listener: (ResultAPI, Identity) -> Unit)
}
