/*
 * Module contract registered and looked up under the HiveAnalytics class name; its one call
 * receives the Activity being paused.
 */
package com.galvivo.module.interfaces

import android.app.Activity
import com.galvivo.module.HiveModule

interface HiveAnalytics : HiveModule {
    override fun getHiveModuleName(): String = HiveAnalytics::class.java.name

    fun onPause(activity: Activity)
}
