package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

/**
 * Multiple token consumption Finish
 *
 * @param marketPidList        multiple marketPid array list
 * @param listener result listener
 */
internal class IapV4ImplTransactionMultiFinish1(
    private val marketPidList: ArrayList<String>,
    private val listener: IAPV4.IAPV4TransactionMultiFinishListener
) : Callable<Void?> {

    /**
     * collected results.
     */
    var resultAPIList: ArrayList<ResultAPI> = arrayListOf()

    /**
     * market pid param
     */
    var resultMarketPidList: ArrayList<String> = arrayListOf()

    /**
     * The tokens are finished one at a time: each request blocks this thread until its callback
     * fires, so call() must not run on the thread that delivers those callbacks.
     */
    override fun call(): Void? {
        marketPidList.forEach { marketPid ->
            val countDownLatch = CountDownLatch(1)
            // request transactionFinish
            IapV4Impl.markets[IapV4Impl.selectedMarket]!!.transactionFinish(
                marketPid,
                object : IAPV4.IAPV4TransactionFinishListener {
                    override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) {
                        // add ResultAPI
                        resultAPIList.add(result)

                        // add marketPid param
                        resultMarketPidList.add(marketPid)

                        countDownLatch.countDown()
                    }
                }
            )

            try {
                countDownLatch.await()
            } catch (e: Exception) {
                // On an interrupted wait only a result is added, not a pid, so the two lists can
                // differ in length.
                resultAPIList.add(ResultAPI(-8, ResultAPI.Code.IAPV4ResponseError))
            }
        }

        // The result listener returns the result after all marketPid has been processed.
        listener.onIAPV4TransactionMultiFinish(resultAPIList, resultMarketPidList)
        return null
    }
}
