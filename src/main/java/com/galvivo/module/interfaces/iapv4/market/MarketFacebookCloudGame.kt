/*
 * Market module marker with no calls; named by this interface's class.
 */
package com.galvivo.module.interfaces.iapv4.market

import com.galvivo.module.HiveModule

interface MarketFacebookCloudGame : HiveModule {
    override fun getHiveModuleName(): String = MarketFacebookCloudGame::class.java.name
}
