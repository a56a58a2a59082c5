/*
 * Registers the IdentityVerification module with HiveModuleManager at app startup through the
 * androidx.startup Initializer contract. The module is discovered only after the core and base
 * Hive initializers have run.
 */
package com.galvivo.authv4.identityverification

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleManager

internal class IdentityVerificationInitializer : Initializer<IdentityVerificationInitializer> {
    override fun create(context: Context): IdentityVerificationInitializer {
        // Register the IdentityVerification module with the module manager.
        HiveModuleManager.discover(IdentityVerification as HiveModule)
        return this
    }

    /**
     * androidx.startup runs these two initializers before create(), so discovery comes after both.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
    }
}
