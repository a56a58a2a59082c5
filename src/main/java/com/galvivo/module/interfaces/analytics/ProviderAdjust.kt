/*
 * Marker module with no calls; its name is this interface's class.
 */
package com.galvivo.module.interfaces.analytics

import com.galvivo.module.HiveModule

interface ProviderAdjust : HiveModule {
    override fun getHiveModuleName(): String = ProviderAdjust::class.java.name
}
