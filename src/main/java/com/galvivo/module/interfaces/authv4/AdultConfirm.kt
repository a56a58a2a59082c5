package com.galvivo.module.interfaces.authv4

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.module.HiveModule

interface AdultConfirm : HiveModule {
    override fun getHiveModuleName(): String = AdultConfirm::class.java.name

    /**
     * The identity is given when the user went through identity verification.
     */
    fun show(activity: Activity, listener: (ResultAPI, IdentityVerification.Identity?) -> Unit)

    fun getHashedDi(listener: (ResultAPI, String?) -> Unit)
}
