package com.galvivo.iapv4

import org.json.JSONObject

/**
 * A product as the market reports it, sent to the server in `market_product_list`.
 */
interface MarketProduct {
    val marketPid: String

    fun toJSONObject(): JSONObject
}
