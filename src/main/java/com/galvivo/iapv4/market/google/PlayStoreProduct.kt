/*
 * Turns Google Play's ProductDetails into the JSON object sent for the product: market_pid always,
 * then type, title, name and description, plus price fields under the same keys for both product
 * types. Without details, only market_pid is sent. The secondary constructor takes market_pid from
 * the details' productId.
 */
package com.galvivo.iapv4.market.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.galvivo.iapv4.MarketProduct
import org.json.JSONArray
import org.json.JSONObject

/**
 * A product as Google Play reports it. A one-time product is priced by its offer; a subscription
 * by the first pricing phase of its first offer (all offers are listed under `offers`).
 */
class PlayStoreProduct(val productDetails: ProductDetails?, override val marketPid: String) : MarketProduct {

    constructor(productDetails: ProductDetails) : this(productDetails, productDetails.productId)

    override fun toJSONObject(): JSONObject = JSONObject().apply {
        put("market_pid", marketPid)
        // A null productDetails ends the apply block here, leaving only market_pid.
        val details = productDetails ?: return@apply
        put("product_type", details.productType)
        put("title", details.title)
        put("name", details.name)
        put("description", details.description)
        // A one-time product without oneTimePurchaseOfferDetails gets no top-level price fields.
        if (details.productType == BillingClient.ProductType.INAPP) {
            details.oneTimePurchaseOfferDetails?.let {
                putPrice(it.priceAmountMicros, it.priceCurrencyCode, it.formattedPrice)
            }
        } else {
            val offers = JSONArray()
            details.subscriptionOfferDetails?.forEachIndexed { index, offer ->
                val phases = JSONArray()
                offer.pricingPhases.pricingPhaseList.forEach { phase ->
                    phases.put(JSONObject().apply {
                        put("price_amount_micros", phase.priceAmountMicros)
                        put("currency", phase.priceCurrencyCode)
                        put("display_price", phase.formattedPrice)
                        put("billing_period", phase.billingPeriod)
                    })
                    // phases has length 1 only right after the first phase is added, so only the
                    // first phase of the first offer sets the top-level price; phases of 0 and
                    // 4990000 micros give a price of 0.0.
                    if (index == 0 && phases.length() == 1) {
                        putPrice(phase.priceAmountMicros, phase.priceCurrencyCode, phase.formattedPrice)
                    }
                }
                offers.put(JSONObject().apply {
                    put("base_plan_id", offer.basePlanId)
                    put("offer_id", offer.offerId)
                    put("offer_token", offer.offerToken)
                    put("pricing_phases", phases)
                })
            }
            put("offers", offers)
        }
    }

    private fun JSONObject.putPrice(micros: Long, currency: String, display: String) {
        // price is micros divided by one million as a Double, so 1990000 micros gives 1.99.
        put("price", micros / 1_000_000.0)
        put("price_amount_micros", micros)
        put("currency", currency)
        put("display_price", display)
    }
}
