package com.galvivo.module.interfaces.iapv4

import android.app.Activity
import com.galvivo.module.HiveModule
import com.galvivo.standalone.HiveLifecycle

interface Repayment : HiveModule {
    override fun getHiveModuleName(): String = Repayment::class.java.name

    /**
     * Shows the repayment screen for the account; the listener runs when it is closed.
     */
    fun showRepayment(activity: Activity, account: HiveLifecycle.HiveAccount, listener: () -> Unit)
}
