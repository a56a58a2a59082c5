/*
 * Shared setup for the IAP tests. start() brings up the backend server, the SDK and the game
 * activity once per process, registers the game's products, and waits until an account is signed
 * in. The other members wrap IAPV4's listener calls with await, so each returns its answer
 * directly.
 */
package com.galvivo.iapv4

import com.daldavel.storypick.android.google.global.normal.storypick12.MainActivity
import com.galvivo.HostStart
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.core.Configuration
import com.galvivo.idleMainUntil
import com.galvivo.standalone.HiveLifecycle
import org.robolectric.Robolectric
import stubs.backend.BackendServer
import stubs.backend.Iap

/** The host game as the IAP tests need it: the backend stand-in selling [products], the SDK set up, a guest signed in. */
object IapHost {
    val server = BackendServer()
    /**
     * Makes start run once. Later calls return at once, so products passed on a later call are
     * never registered.
     */
    private var up = false

    fun start(vararg products: Iap.Product) {
        if (up) return
        up = true
        System.setProperty("hive.serverUrl", server.start())
        HostStart.run()
        // Products are registered for the configured app id with market argument 2, the same
        // argument PaidPlay signs purchases with.
        products.forEach { server.iap.addProduct(Configuration.appId, 2, it) }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Setup counts as done once the signed-in account has a non-blank vid.
        idleMainUntil { !HiveLifecycle.account.vid.isNullOrBlank() }
    }

    /**
     * The answer is wrapped in Result so that a null value of T can be told apart from no answer
     * yet. The main looper is idled until the answer exists.
     */
    fun <T> await(call: ((T) -> Unit) -> Unit): T {
        var answer: Result<T>? = null
        call { answer = Result.success(it) }
        idleMainUntil { answer != null }
        return answer!!.getOrThrow()
    }

    fun marketConnect() = await<Pair<ResultAPI, List<IAPV4.IAPV4Type>?>> { done ->
        IAPV4.marketConnect(object : IAPV4.IAPV4MarketInfoListener {
            override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?) = done(result to iapV4TypeList)
        })
    }

    /**
     * The payload is built from the pid, so a test can check that the receipt carries it back.
     */
    fun purchase(pid: String) = await<Pair<ResultAPI, IAPV4.IAPV4Receipt?>> { done -> IAPV4.purchase(pid, "payload-$pid") { r, receipt -> done(r to receipt) } }

    fun restore() = await<Pair<ResultAPI, List<IAPV4.IAPV4Receipt>?>> { done ->
        IAPV4.restore(object : IAPV4.IAPV4RestoreListener {
            override fun onIAPV4Restore(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4.IAPV4Receipt>?) = done(result to iapv4ReceiptList)
        })
    }

    fun transactionFinish(pid: String) = await<ResultAPI> { done ->
        IAPV4.transactionFinish(pid, object : IAPV4.IAPV4TransactionFinishListener {
            override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) = done(result)
        })
    }
}
