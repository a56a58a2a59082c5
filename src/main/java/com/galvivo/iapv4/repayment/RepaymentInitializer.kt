/*
 * create hands the RepaymentImpl object itself to HiveModuleManager.discover, so every lookup of
 * the repayment module reaches that one singleton; the returned initializer holds no state.
 */
package com.galvivo.iapv4.repayment

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

/**
 * Registers the repayment module at app startup; the listed initializers run first.
 */
class RepaymentInitializer : Initializer<RepaymentInitializer> {
    override fun create(context: Context): RepaymentInitializer {
        HiveModuleManager.discover(RepaymentImpl)
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
}
