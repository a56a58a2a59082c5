/*
 * Implements the BaseMarketAPI calls with no market behind them: each call logs a warning and
 * fails with the same not-supported result. Purchase and restore report through IapV4Impl's finish
 * handlers, the same path a market's outcome takes. Connect, product info and transaction finish
 * answer their listeners directly.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

/**
 * The market of every type that has no module or was not connected: each call answers -2
 * IAPV4NotSupportedMarket at once.
 */
internal object NotSupportMarket : BaseMarketAPI() {
    /**
     * Builds a new ResultAPI on each call, so no two listeners share an instance.
     */
    private fun notSupported() = ResultAPI(-2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED")

    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket marketConnect")
        listener.onIAPV4MarketInfo(notSupported(), null)
    }

    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket getProductInfo")
        // The product list is null and the balance is 0.
        listener.onIAPV4ProductInfo(notSupported(), null, 0)
    }

    override fun purchase(marketPid: String, iapPayload: String?, quantity: Int, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket purchase")
        IapV4Impl.onPurchaseFinish(notSupported(), null, listener)
    }

    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket restore")
        IapV4Impl.onRestoreFinish(notSupported(), null, listener)
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket transactionFinish")
        listener.onIAPV4TransactionFinish(notSupported(), marketPid)
    }
}
