/*
 * Same pre-purchase-then-market flow as the one-time purchase, but for subscriptions: the whole
 * IAPV4PurchaseParam goes to the selected market's purchaseSubscription, the PURCHASE_START event
 * carries no item count, and the failure log adds the product price.
 */
package com.galvivo.iapv4

import com.galvivo.Analytics
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.logger.LoggerImpl
import java.text.NumberFormat
import org.json.JSONObject

internal suspend fun IapV4Impl.purchaseSubscription(jsonPrePurchaseData: JSONObject, param: IAPV4.IAPV4PurchaseParam, listener: IAPV4.IAPV4PurchaseListener, marketPid: String, gameProduct: IAPV4.IAPV4Product) {
    val prePurchase = IapV4Network.purchase(IapV4Network.REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE, jsonPrePurchaseData)

    if (prePurchase.response.isSuccess) {
        // Existing InnerPurchaseListener instances pass through unchanged; others are wrapped,
        // with marketPid set on the wrapper.
        val innerPurchaseListener = listener as? IapV4Impl.InnerPurchaseListener ?: IapV4Impl.InnerPurchaseListener(listener).also { it.marketPid = marketPid }

        (IapV4Impl.markets[IapV4Impl.selectedMarket] as BaseMarketAPI).purchaseSubscription(param, innerPurchaseListener)
        // Started after the market call; exceptions are logged, not rethrown.
        kotlin.runCatching {
            Analytics.AnalyticsRevenue().apply {
                productType = gameProduct.productType
                currency = gameProduct.currency
                title = gameProduct.title
                pid = gameProduct.marketPid
                price = NumberFormat.getInstance().format(gameProduct.price)

                AnalyticsImpl.sendStandardRevenueEvent(AnalyticsProviderAdapter.StandardEventType.PURCHASE_START, this)
            }
        }.onFailure {
            LoggerImpl.d("[HiveIAP] PurchaseSubscription sendStandardRevenueEvent exception : $it, gameProduct price : ${gameProduct.price}")
        }
    } else {
        val message = "[HiveIAP] PurchaseSubscription pre-purchase response failed(${prePurchase.response.iapV4Result}): ${prePurchase.response.iapV4ResultMsg}"
        LoggerImpl.w(message)
        // The error goes to the caller's original listener, not a wrapper, with code -8 and no
        // purchase data; the market is never contacted.
        IapV4Impl.onPurchaseFinish(ResultAPI(-8, ResultAPI.Code.IAPV4ResponseError, message), null, listener)
    }
}
