package com.galvivo.iapv4

import com.galvivo.core.Configuration
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the last market list and product list the server sent, per app, market and pid type, for
 * the life of the process. A request carries the date of the cached list; a server that has no
 * newer list leaves the list out of its answer and the cached one is used.
 */
internal object IapV4NetworkCache {

    /** What a cached list belongs to. */
    data class CachedSpec(
        val pidType: String,
        val appId: String = Configuration.appId,
        val marketId: Int = IapV4Impl.selectedMarket
    )

    private class CachedMarkets(val list: JSONArray, val date: String)

    private class CachedProducts(val marketProducts: String?, var list: JSONArray? = null, var updateDate: String? = null)

    private val markets = HashMap<CachedSpec, CachedMarkets>()
    private val products = HashMap<CachedSpec, CachedProducts>()

    private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date())

    /** The date (UTC, yyyy-MM-dd HH:mm:ss) the cached market list was received, or null. */
    @Synchronized
    fun getCachedMarketUpdateDate(spec: CachedSpec): String? = markets[spec]?.date

    /**
     * The market list to use: a list from the server replaces the cached one and is returned; a
     * missing one means the cached list still holds. Null when there is neither.
     */
    @Synchronized
    fun compareMarketList(spec: CachedSpec, marketList: JSONArray?): JSONArray? {
        if (marketList != null) {
            markets[spec] = CachedMarkets(marketList, now())
            return marketList
        }
        return markets[spec]?.list
    }

    /**
     * Called with the market's products before they are sent: when they differ from those the cached
     * products were fetched for, the cached products no longer hold and are dropped.
     */
    @Synchronized
    fun compareMarketProducts(spec: CachedSpec, marketProductInfo: JSONObject?) {
        val current = marketProductInfo?.toString()
        if (products[spec]?.marketProducts != current) {
            products[spec] = CachedProducts(current)
        }
    }

    /** The `update_date` of the cached product list, or null when there is none. */
    @Synchronized
    fun getCachedProductUpdateDate(spec: CachedSpec): String? =
        products[spec]?.takeIf { it.list != null }?.updateDate

    /**
     * The product list to use: a list from the server is cached with its [updateDate] and returned;
     * a missing one means the cached list still holds. Null when there is neither.
     */
    @Synchronized
    fun compareProductProducts(spec: CachedSpec, productList: JSONArray?, updateDate: String): JSONArray? {
        val cached = products.getOrPut(spec) { CachedProducts(null) }
        if (productList != null) {
            cached.list = productList
            cached.updateDate = updateDate.ifBlank { null }
            return productList
        }
        return cached.list
    }

    @Synchronized
    fun removeCachedProducts(spec: CachedSpec) {
        products.remove(spec)
    }
}
