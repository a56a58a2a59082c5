/*
 * Drives IAPV4's public calls over PaidPlay. It covers product lists, one-time and subscription
 * purchases, finishing, restore, promoted pids, balance, in-app messages, and resending a purchase
 * log the server refused. Before each test, Play's catalogue is installed, the game's products are
 * registered through IapHost, and the market is connected. server.iap.receipts shows what the SDK
 * sent for checking and whether it was finished. unsold exists only in Play's catalogue, so it
 * covers a product Play sells but the game does not.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.iapv4.IapHost.await
import com.galvivo.iapv4.IapHost.purchase
import com.galvivo.iapv4.IapHost.restore
import com.galvivo.iapv4.IapHost.server
import com.galvivo.iapv4.IapHost.transactionFinish
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.Iap

/** IAPV4 as a host calls it, over a Play that pays ([PaidPlay]). Tests share one process (one signed-in player, one market). */
@RunWith(RobolectricTestRunner::class)
class IapV4Test {
    @Before
    fun start() {
        // Prices are in micros, so 2_490_000 is 2.49, and PaidPlay prices every product in EUR.
        PaidPlay.install(server, PaidPlay.inapp("gem100", 2_490_000), PaidPlay.inapp("gem500", 9_990_000),
            PaidPlay.subs("vip", 4_990_000), PaidPlay.inapp("unsold", 1_000_000), PaidPlay.inapp("gem50", 990_000),
            PaidPlay.subs("gold", 2_990_000), PaidPlay.subs("platinum", 5_990_000))
        // IapHost.start acts only in the first test that runs in the process. Later calls leave
        // this product list unused.
        IapHost.start(
            Iap.Product("gem100", "consumable", "Gems", "100 gems", 1.99, "USD"),
            Iap.Product("gem500", "consumable", "Gems", "500 gems", 8.99, "USD"),
            Iap.Product("vip", "subscription", "VIP", "a month of VIP", 4.99, "USD"),
            Iap.Product("gem50", "consumable", "Gems", "50 gems", 0.99, "USD"),
            Iap.Product("gold", "subscription", "Gold", "a month of gold", 2.99, "USD"),
            Iap.Product("platinum", "subscription", "Platinum", "a month of platinum", 5.99, "USD"),
        )
        // The connect must succeed and offer Play as the only market.
        val (result, types) = IapHost.marketConnect()
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(listOf(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE), types)
    }

    /**
     * Both product calls take a three-argument listener whose third argument is not used here.
     */
    private fun products(subscription: Boolean) = await<Pair<ResultAPI, List<IAPV4.IAPV4Product>?>> { done ->
        if (subscription) IAPV4.getSubscriptionProductInfo { r, list, _ -> done(r to list) } else IAPV4.getProductInfo { r, list, _ -> done(r to list) }
    }

    @Test
    fun productInfoListsTheCatalogueAtThePlayPrice() {
        val (result, list) = products(subscription = false)
        assertTrue(result.isSuccess)
        // Sorted so the SDK's order does not matter. unsold is missing because the game does not
        // register it, and subscriptions are missing from this call.
        assertEquals(listOf("gem100", "gem50", "gem500"), list!!.map { it.marketPid }.sorted())
        val gem = list.first { it.marketPid == "gem100" }
        // The price comes from Play, 2_490_000 micros in EUR, not from the game's 1.99 USD.
        assertEquals("EUR" to 2.49, gem.currency to gem.price)
        assertEquals(listOf("gold", "platinum", "vip"), products(subscription = true).second!!.map { it.marketPid }.sorted())
    }

    @Test
    fun aPaidPurchaseIsCheckedByTheServerAndFinishedOnce() {
        val (result, receipt) = purchase("gem100")
        assertTrue(result.toString(), result.isSuccess)
        assertEquals("payload-gem100", receipt!!.iapPayload)
        // The server record of the check must carry this app's id.
        val record = server.iap.receipts.single { it.marketPid == "gem100" }
        assertEquals(Configuration.appId, record.appid)

        // Until it is finished the purchase is owned and cannot be bought again.
        assertEquals(ResultAPI.Code.IAPV4NeedRestore, purchase("gem100").first.code)
        // Finishing consumes the purchase in Play and marks the server record finished. The record
        // changes after the call answers, so the test waits for it.
        assertTrue(transactionFinish("gem100").isSuccess)
        idleUntilFinished(record)
        assertTrue(PaidPlay.current!!.owned.none { it.products[0] == "gem100" })
        // A second finish finds no owned purchase for the token. PaidPlay answers ITEM_NOT_OWNED,
        // and the SDK reports IAPV4ErrorProductAcknowledgeFail.
        assertEquals(ResultAPI.Code.IAPV4ErrorProductAcknowledgeFail, transactionFinish("gem100").code)
    }

    @Test
    fun aSubscriptionIsAcknowledgedNotConsumed() {
        // Subscriptions are bought through a param object instead of a pid.
        val param = IAPV4.IAPV4PurchaseParam.Builder().setMarketPid("vip").setIapPayload("p").build()
        val (result, receipt) = await<Pair<ResultAPI, IAPV4.IAPV4Receipt?>> { done -> IAPV4.purchaseSubscription(param) { r, rc -> done(r to rc) } }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals("vip", receipt!!.product.marketPid)
        assertTrue(transactionFinish("vip").isSuccess)
        // Finishing a subscription leaves it owned with acknowledged set, while a consumable is
        // removed.
        assertTrue(PaidPlay.current!!.owned.single { it.products[0] == "vip" }.isAcknowledged)
    }

    private fun subscribe(pid: String, old: String? = null) = await<Pair<ResultAPI, IAPV4.IAPV4Receipt?>> { done ->
        IAPV4.purchaseSubscription(IAPV4.IAPV4PurchaseParam.Builder().setMarketPid(pid).setOldMarketPid(old).setIapPayload("p").build()) { r, rc -> done(r to rc) }
    }

    @Test
    fun aSubscriptionChangeReplacesTheOwnedOneAndRestoreSubscriptionFindsTheNew() {
        // A change from gold is refused with IAPV4EmptyParamSubscriptionPID while gold has not yet
        // been bought in this test.
        assertEquals(ResultAPI.Code.IAPV4EmptyParamSubscriptionPID, subscribe("platinum", old = "gold").first.code)
        assertTrue(subscribe("gold").first.isSuccess)
        // With gold owned, PaidPlay drops the purchase whose token the change names, so only
        // platinum stays owned.
        val (result, receipt) = subscribe("platinum", old = "gold")
        assertTrue(result.toString(), result.isSuccess)
        assertEquals("platinum", receipt!!.product.marketPid)
        assertTrue(server.iap.receipts.any { it.marketPid == "platinum" })

        val (restored, receipts) = await<Pair<ResultAPI, List<IAPV4.IAPV4Receipt>?>> { done ->
            IAPV4.restoreSubscription(object : IAPV4.IAPV4RestoreListener {
                override fun onIAPV4Restore(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4.IAPV4Receipt>?) = done(result to iapv4ReceiptList)
            })
        }
        assertTrue(restored.isSuccess)
        val pids = receipts!!.map { it.product.marketPid }
        // Restore lists what Play reports as owned, so platinum is present and the replaced gold
        // is not.
        assertTrue(pids.toString(), "platinum" in pids && "gold" !in pids)
    }

    @Test
    fun aPromotedPidIsHandedOutOnce() {
        // Wrapped in a lambda so the same check can run twice.
        val check = { await<Pair<ResultAPI, String?>> { done ->
            IAPV4.checkPromotePurchase(object : IAPV4.IAPV4CheckPromotePurchaseListener {
                override fun onIAPV4CheckPromotePurchase(result: ResultAPI, marketPid: String?) = done(result to marketPid)
            })
        } }
        IAPV4.setPromotePurchaseMarketPid("gem100")
        val (result, pid) = check()
        assertTrue(result.isSuccess)
        assertEquals("gem100", pid)
        // The second check finds no promoted pid left and reports IAPV4PromoteMarketPidEmpty.
        assertEquals(ResultAPI.Code.IAPV4PromoteMarketPidEmpty, check().first.code)
    }

    @Test
    fun playKeepsNoBalanceToShowOrCharge() {
        // Accepts either IAPV4 call by reference, since both take the same listener type.
        val balance = { call: (IAPV4.IAPV4BalanceInfoListener) -> Unit -> await<Pair<ResultAPI, Int>> { done ->
            call(object : IAPV4.IAPV4BalanceInfoListener { override fun onIAPV4Balance(result: ResultAPI, balance: Int) = done(result to balance) })
        } }
        // On Play both calls report not supported with a balance of 0.
        assertEquals(ResultAPI.Code.IAPV4NotSupportedMarket to 0, balance(IAPV4::getBalanceInfo).let { it.first.code to it.second })
        assertEquals(ResultAPI.Code.IAPV4NotSupportedMarket to 0, balance(IAPV4::showCharge).let { it.first.code to it.second })
    }

    @Test
    fun inAppMessagesAreLeftToPlay() {
        // PaidPlay answers every in-app message request with NO_ACTION_NEEDED, and the host
        // listener receives 0.
        assertEquals(0, await<Int> { done -> IAPV4.showInAppMessages(2) { done(it) } })
    }

    @Test
    fun aPurchaseLogTheServerDidNotTakeIsSentAgainAtTheNextConnect() {
        assertTrue(purchase("gem50").first.isSuccess)
        val record = server.iap.receipts.single { it.marketPid == "gem50" }
        // Turns the receipt service off on the server before finishing. The finish still succeeds,
        // but the server refuses its purchase log.
        server.iap.receiptServiceDown.set(1)
        assertTrue(transactionFinish("gem50").isSuccess)
        // The refused log waits in the queue, which outlives the process.
        com.galvivo.idleMainUntil { "post-purchase" in Property.INSTANCE.getValue("iapv4.purchase_log_queue").orEmpty() }
        // The server record stays unfinished because its log was refused.
        assertFalse(record.finished)
        // The next marketConnect resends the queued log, after which the record is finished.
        assertTrue(IapHost.marketConnect().first.isSuccess)
        idleUntilFinished(record)
    }

    @Test
    fun restoreGivesBackWhatWasPaidButNotFinished() {
        val (nothing, _) = restore()
        // The first restore in this test expects NO_RESTORE_PRODUCT. A paid but unfinished gem500
        // then becomes restorable.
        assertEquals(ResultAPI.IAPV4Error.NO_RESTORE_PRODUCT, nothing.errorCode)
        assertTrue(purchase("gem500").first.isSuccess)
        val (result, receipts) = restore()
        assertTrue(result.isSuccess)
        assertEquals(listOf("gem500"), receipts!!.map { it.product.marketPid })
        // The restored receipt is flagged isRestore.
        assertTrue(receipts.single().isRestore)
    }

    @Test
    fun transactionMultiFinishAnswersEachPid() {
        assertTrue(purchase("gem100").first.isSuccess)
        // Finishes several pids in one call and answers with a result per pid, in the order given.
        // gem100 was bought here, so only its result is checked.
        val (results, pids) = await<Pair<List<ResultAPI>, List<String>>> { done ->
            IAPV4.transactionMultiFinish(arrayListOf("gem100", "gem500"), object : IAPV4.IAPV4TransactionMultiFinishListener {
                override fun onIAPV4TransactionMultiFinish(resultList: ArrayList<ResultAPI>, marketPidList: ArrayList<String>) = done(resultList to marketPidList)
            })
        }
        assertEquals(listOf("gem100", "gem500"), pids)
        assertTrue(results[0].isSuccess)
    }

    @Test
    fun aProductPlaySellsButTheGameDoesNotIsUnknown() {
        // unsold is in PaidPlay's catalogue but not among the game's products, so purchase reports
        // IAPV4ProductNotExist.
        assertEquals(ResultAPI.Code.IAPV4ProductNotExist, purchase("unsold").first.code)
    }

    /**
     * Server records change after the finish call has answered, so the record is polled on the
     * main looper.
     */
    private fun idleUntilFinished(record: Iap.Receipt) = com.galvivo.idleMainUntil { record.finished }
}
