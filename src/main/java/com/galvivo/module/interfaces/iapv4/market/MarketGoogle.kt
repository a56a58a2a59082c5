/*
 * Declares the Google market module: it hands out its BaseMarketAPI instance and reports the
 * billing version as a string for a context.
 */
package com.galvivo.module.interfaces.iapv4.market

import android.content.Context
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.module.HiveModule

interface MarketGoogle : HiveModule {
    override fun getHiveModuleName(): String = MarketGoogle::class.java.name

    fun getMarketModuleInstance(): BaseMarketAPI

    fun getGoogleBillingVersion(context: Context): String
}
