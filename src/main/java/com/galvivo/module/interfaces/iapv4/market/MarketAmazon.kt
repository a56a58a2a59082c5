/*
 * Market module marker with no calls; named by this interface's class.
 */
package com.galvivo.module.interfaces.iapv4.market

import com.galvivo.module.HiveModule

interface MarketAmazon : HiveModule {
    override fun getHiveModuleName(): String = MarketAmazon::class.java.name
}
