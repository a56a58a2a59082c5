/*
 * App Startup runs the two initializers named in dependencies before create, which hands a new
 * InAppReview instance to HiveModuleManager.discover and returns itself as the startup result.
 */
package com.galvivo.promotion.google.inappreview

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

/**
 * Registers the Google in-app review module at app startup.
 */
class InAppReviewInitializer : Initializer<InAppReviewInitializer> {
    override fun create(context: Context): InAppReviewInitializer {
        HiveModuleManager.discover(InAppReview())
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
    }
}
