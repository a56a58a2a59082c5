/*
 * Registers the AdultConfirm singleton with the module manager when androidx.startup runs this
 * initializer. It declares the core, base and identity verification initializers as dependencies
 * so they run before this one.
 */
package com.galvivo.authv4.adultconfirm

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.authv4.identityverification.IdentityVerificationInitializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

/**
 * 모듈 등록
 * - AdultConfirm
 * @see AdultConfirm
 */
public class AdultConfirmInitializer: Initializer<AdultConfirmInitializer> {
    override fun create(context: Context): AdultConfirmInitializer {
        // Passes the object itself, so the module manager works with the same singleton that
        // callers use.
        HiveModuleManager.discover(AdultConfirm)
        return this
    }

    /**
     * Identity verification is listed because AdultConfirm.show() opens that screen on a "Y"
     * verdict.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(
            HiveCoreInitializer::class.java,
            HiveInitializer::class.java,
            IdentityVerificationInitializer::class.java,
        )

}
