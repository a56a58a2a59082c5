/*
 * Starts a one-time market purchase only after the pre-purchase network request succeeds, then
 * sends a PURCHASE_START revenue event; a failed pre-purchase ends the flow through
 * IapV4Impl.onPurchaseFinish without reaching the market.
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

internal suspend fun IapV4Impl.purchase(jsonPrePurchaseData: JSONObject, marketPid: String, iapPayload: String?, quantity: Int, listener: IAPV4.IAPV4PurchaseListener, gameProduct: IAPV4.IAPV4Product) {
    val prePurchase = IapV4Network.purchase(IapV4Network.REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE, jsonPrePurchaseData)

    if (prePurchase.response.isSuccess) {
            // A listener that is already an InnerPurchaseListener is reused without touching its
            // marketPid; any other listener is wrapped, and only the wrapper gets marketPid.
            val innerPurchaseListener = listener as? IapV4Impl.InnerPurchaseListener ?: IapV4Impl.InnerPurchaseListener(listener).also { it.marketPid = marketPid }

            (IapV4Impl.markets[IapV4Impl.selectedMarket] as BaseMarketAPI).purchase(marketPid, iapPayload, quantity, innerPurchaseListener)
            // Runs after the market purchase call; any exception here is only logged and never
            // reaches the listener.
            kotlin.runCatching {
                Analytics.AnalyticsRevenue().apply {
                    productType = gameProduct.productType
                    currency = gameProduct.currency
                    title = gameProduct.title
                    pid = gameProduct.marketPid
                    // Formatted with the default-locale NumberFormat, so a price of 1234.5 becomes
                    // "1,234.5" under a US English locale.
                    price = NumberFormat.getInstance().format(gameProduct.price)
                    itemCount = quantity

                    AnalyticsImpl.sendStandardRevenueEvent(AnalyticsProviderAdapter.StandardEventType.PURCHASE_START, this)
                }
            }.onFailure {
                LoggerImpl.d("[HiveIAP] Purchase sendStandardRevenueEvent exception : $it")
            }
    } else {
        val message = "[HiveIAP] Purchase pre-purchase response failed(${prePurchase.response.iapV4Result}): ${prePurchase.response.iapV4ResultMsg}"
        LoggerImpl.w(message)
        IapV4Impl.onPurchaseFinish(ResultAPI(-8, ResultAPI.Code.IAPV4ResponseError, message), null, listener)
    }
}
