package com.galvivo.module.interfaces.authv4

import android.app.Activity
import com.galvivo.module.HiveModule
import com.galvivo.standalone.HiveLifecycle

interface RealNameVerification : HiveModule {
    override fun getHiveModuleName(): String = RealNameVerification::class.java.name

    /**
     * Runs the real-name verification for the account; the listener runs when it is done.
     */
    fun verify(activity: Activity, account: HiveLifecycle.HiveAccount, listener: () -> Unit)
}
