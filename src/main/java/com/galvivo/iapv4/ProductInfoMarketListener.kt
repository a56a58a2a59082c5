/*
 * Waits for a market info result and then, through the handler, loads product info from the
 * selected market, or hands the failing result to the product listener with a null list and 0.
 */
package com.galvivo.iapv4

import android.os.Handler
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

internal class ProductInfoMarketListener(private val handler: Handler, private val listener: IAPV4.IAPV4ProductInfoListener) : IAPV4.IAPV4MarketInfoListener {
    override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?) {
        if (result.isSuccess) {
            handler.post { (IapV4Impl.markets[IapV4Impl.selectedMarket] as BaseMarketAPI).getProductInfo(listener) }
        } else {
            LoggerImpl.e("[HiveIAP] getProductInfo showMarketSelection failed")
            handler.post { listener.onIAPV4ProductInfo(result, null, 0) }
        }
    }
}
