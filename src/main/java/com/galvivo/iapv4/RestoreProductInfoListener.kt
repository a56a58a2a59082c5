package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI

/**
 * Restore after the products were fetched first: a fetched list goes on to the selected market's
 * restore, a failed fetch ends the restore with its result.
 */
internal class RestoreProductInfoListener(private val listener: IAPV4.IAPV4RestoreListener) : IAPV4.IAPV4ProductInfoListener {
    override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4.IAPV4Product>?, balance: Int) {
        if (result.isSuccess) {
            IapV4Impl.markets[IapV4Impl.selectedMarket].restore(listener)
        } else {
            IapV4Impl.onRestoreFinish(result, null, listener)
        }
    }
}

/**
 * The same for subscriptions: the subscription products are fetched before restoreSubscription.
 */
internal class RestoreSubscriptionProductInfoListener(private val listener: IAPV4.IAPV4RestoreListener) : IAPV4.IAPV4ProductInfoListener {
    override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4.IAPV4Product>?, balance: Int) {
        if (result.isSuccess) {
            IapV4Impl.markets[IapV4Impl.selectedMarket].restoreSubscription(listener)
        } else {
            IapV4Impl.onRestoreFinish(result, null, listener)
        }
    }
}
