/*
 * Market module marker with no calls; named by this interface's class.
 */
package com.galvivo.module.interfaces.iapv4.market

import com.galvivo.module.HiveModule

interface MarketHiveStore : HiveModule {
    override fun getHiveModuleName(): String = MarketHiveStore::class.java.name
}
