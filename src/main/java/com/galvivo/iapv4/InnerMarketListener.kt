/*
 * Collects the replies from each market's initialization and turns them into one report for the
 * caller. Each reply bumps a counter and, on success, adds the first type it carries. When the
 * counter reaches the size of responseMarketList, the outcome is posted to the handler: no markets
 * is a failure, one market becomes IapV4Impl.selectedMarket, and several are returned as a list. A
 * OneStore sign-in reply is forwarded at once and blocks that later report.
 */
package com.galvivo.iapv4

import android.os.Handler
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

internal class InnerMarketListener(private val listener: IAPV4.IAPV4MarketInfoListener,
                                           private val responseMarketList: ArrayList<IapV4Impl.IAPV4Market>,
                                           private val handler: Handler) : IAPV4.IAPV4MarketInfoListener {
    var initializedMarketCount = 0
    var marketIds: ArrayList<IAPV4.IAPV4Type> = arrayListOf()
    private var signInReported = false

    /**
     * Synchronized so that concurrent replies update the counter, list and flag one at a time.
     */
    @Synchronized
    override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?) {
        LoggerImpl.i("[HiveIAP] onMarketListener: $result, market: $iapV4TypeList")
        // Counted before any check, so failed and sign-in replies also move toward the total; a
        // reply beyond the expected count makes the equality below false again, so no second
        // report is posted.
        initializedMarketCount++

        if (result.isSuccess) {
            iapV4TypeList?.let {
                marketIds.add(iapV4TypeList[0])
            }
        }

        if ((result.errorCode == -8) && (result.code == ResultAPI.Code.IAPV4OneStoreNeedSignIn)) {
            LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: need Onestore SignIn")
            signInReported = true
            listener.onIAPV4MarketInfo(ResultAPI(-8, ResultAPI.Code.IAPV4OneStoreNeedSignIn, "[HiveIAP] ResponseMarket need Onestore login"), null)
            return
        }

        // Report only once every requested market has answered
        if (!signInReported && (responseMarketList.size == initializedMarketCount)) {
            handler.post {
                when {
                    // For example, two markets that both fail leave marketIds empty and produce -5
                    // IAPV4FailMarketConnect.
                    marketIds.size == 0 -> {
                        IapV4Impl.isInitialized = false
                        LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: market initialize error")
                        listener.onIAPV4MarketInfo(ResultAPI(-5, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] ResponseMarket market initialize error"), null)
                    }
                    marketIds.size == 1 -> {
                        // Only the single-market case sets selectedMarket; with several markets it
                        // is left as it was.
                        IapV4Impl.selectedMarket = marketIds[0].value
                        val list = ArrayList<IAPV4.IAPV4Type?>(marketIds.size)
                        list.add(0, marketIds[0])
                        IapV4Impl.isInitialized = true
                        LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: success, market: ${IapV4Impl.selectedMarket}")
                        listener.onIAPV4MarketInfo(ResultAPI(0, ResultAPI.Code.Success, "success"), list as ArrayList<IAPV4.IAPV4Type>?)
                        IapV4LogSender.doWork()
                    }
                    else -> {
                        val list = ArrayList<IAPV4.IAPV4Type?>(marketIds.size)
                        var i=0
                        marketIds.forEach { type->
                            list.add(i,type)
                            i++
                        }
                        IapV4Impl.isInitialized = true
                        LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: success")
                        listener.onIAPV4MarketInfo(ResultAPI(0, ResultAPI.Code.Success, "success"), list as ArrayList<IAPV4.IAPV4Type>?)
                        IapV4LogSender.doWork()
                    }
                }
            }
        }
    }

}
