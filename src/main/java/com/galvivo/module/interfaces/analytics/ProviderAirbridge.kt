/*
 * Marker module with no calls; its name is this interface's class.
 */
package com.galvivo.module.interfaces.analytics

import com.galvivo.module.HiveModule

interface ProviderAirbridge : HiveModule {
    override fun getHiveModuleName(): String = ProviderAirbridge::class.java.name
}
