/*
 * Wraps a Google Play Billing Purchase as an IAPV4 receipt of type GOOGLE_PLAYSTORE. The base
 * receipt gets the product and the receipt level of PlayStore.market, or 0 while that market value
 * is not initialized. The unique id, quantity, signed receipt JSON and purchase log are all read
 * from the Purchase.
 */
package com.galvivo.iapv4.market.google

import com.android.billingclient.api.Purchase
import com.galvivo.IAPV4
import org.json.JSONObject

/**
 * The receipt of a Google Play purchase: [hiveiapReceipt] carries the purchase as Play signed it
 * (`purchase` = the original JSON, `signature`), which the server checks.
 */
class PlayStoreReceipt(
    product: IAPV4.IAPV4Product,
    val playStoreProduct: PlayStoreProduct?,
    val purchase: Purchase,
    iapPayload: String?,
    override val isRestore: Boolean
) : IAPV4.IAPV4Receipt(
    IAPV4.IAPV4Type.GOOGLE_PLAYSTORE,
    product,
    if (PlayStore.isMarketValueInitialized()) PlayStore.market.receiptLevel else 0
) {
    /**
     * Falls back to the purchase token when the Purchase carries no order id.
     */
    override val uniqueId: String = purchase.orderId ?: purchase.purchaseToken

    override val quantity: Int = purchase.quantity

    override val hiveiapReceipt: String = JSONObject().apply {
        put("purchase", purchase.originalJson)
        put("signature", purchase.signature)
    }.toString()

    override val purchaseLog: JSONObject
        get() = JSONObject().apply {
            // Uses the first product id of the purchase, or the product's marketPid when the
            // purchase lists none.
            put("market_pid", purchase.products.firstOrNull() ?: product.marketPid)
            put("order_id", purchase.orderId)
            put("purchase_time", purchase.purchaseTime)
        }

    override var iapPayload: String? = iapPayload

    override var bypassInfo: String = ""

    init {
        // Kotlin runs initializers in declaration order, so setBypassInfo sees uniqueId, quantity,
        // hiveiapReceipt and iapPayload already set.
        bypassInfo = setBypassInfo()
    }
}
