package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.core.Configuration
import com.galvivo.iapv4.IapHost.await
import com.galvivo.iapv4.IapHost.purchase
import com.galvivo.iapv4.IapHost.restore
import com.galvivo.iapv4.IapHost.server
import com.galvivo.iapv4.IapHost.transactionFinish
import org.junit.Assert.assertEquals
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
        PaidPlay.install(server, PaidPlay.inapp("gem100", 2_490_000), PaidPlay.inapp("gem500", 9_990_000),
            PaidPlay.subs("vip", 4_990_000), PaidPlay.inapp("unsold", 1_000_000))
        IapHost.start(
            Iap.Product("gem100", "consumable", "Gems", "100 gems", 1.99, "USD"),
            Iap.Product("gem500", "consumable", "Gems", "500 gems", 8.99, "USD"),
            Iap.Product("vip", "subscription", "VIP", "a month of VIP", 4.99, "USD"),
        )
        val (result, types) = IapHost.marketConnect()
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(listOf(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE), types)
    }

    private fun products(subscription: Boolean) = await<Pair<ResultAPI, List<IAPV4.IAPV4Product>?>> { done ->
        if (subscription) IAPV4.getSubscriptionProductInfo { r, list, _ -> done(r to list) } else IAPV4.getProductInfo { r, list, _ -> done(r to list) }
    }

    @Test
    fun productInfoListsTheCatalogueAtThePlayPrice() {
        val (result, list) = products(subscription = false)
        assertTrue(result.isSuccess)
        assertEquals(listOf("gem100", "gem500"), list!!.map { it.marketPid }.sorted())
        val gem = list.first { it.marketPid == "gem100" }
        assertEquals("EUR" to 2.49, gem.currency to gem.price)
        assertEquals(listOf("vip"), products(subscription = true).second!!.map { it.marketPid })
    }

    @Test
    fun aPaidPurchaseIsCheckedByTheServerAndFinishedOnce() {
        val (result, receipt) = purchase("gem100")
        assertTrue(result.toString(), result.isSuccess)
        assertEquals("payload-gem100", receipt!!.iapPayload)
        val record = server.iap.receipts.single { it.marketPid == "gem100" }
        assertEquals(Configuration.appId, record.appid)

        // Until it is finished the purchase is owned and cannot be bought again.
        assertEquals(ResultAPI.Code.IAPV4NeedRestore, purchase("gem100").first.code)
        assertTrue(transactionFinish("gem100").isSuccess)
        idleUntilFinished(record)
        assertTrue(PaidPlay.current!!.owned.none { it.products[0] == "gem100" })
        assertEquals(ResultAPI.Code.IAPV4ErrorProductAcknowledgeFail, transactionFinish("gem100").code)
    }

    @Test
    fun aSubscriptionIsAcknowledgedNotConsumed() {
        val param = IAPV4.IAPV4PurchaseParam.Builder().setMarketPid("vip").setIapPayload("p").build()
        val (result, receipt) = await<Pair<ResultAPI, IAPV4.IAPV4Receipt?>> { done -> IAPV4.purchaseSubscription(param) { r, rc -> done(r to rc) } }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals("vip", receipt!!.product.marketPid)
        assertTrue(transactionFinish("vip").isSuccess)
        assertTrue(PaidPlay.current!!.owned.single { it.products[0] == "vip" }.isAcknowledged)
    }

    @Test
    fun restoreGivesBackWhatWasPaidButNotFinished() {
        val (nothing, _) = restore()
        assertEquals(ResultAPI.IAPV4Error.NO_RESTORE_PRODUCT, nothing.errorCode)
        assertTrue(purchase("gem500").first.isSuccess)
        val (result, receipts) = restore()
        assertTrue(result.isSuccess)
        assertEquals(listOf("gem500"), receipts!!.map { it.product.marketPid })
        assertTrue(receipts.single().isRestore)
    }

    @Test
    fun transactionMultiFinishAnswersEachPid() {
        assertTrue(purchase("gem100").first.isSuccess)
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
        assertEquals(ResultAPI.Code.IAPV4ProductNotExist, purchase("unsold").first.code)
    }

    private fun idleUntilFinished(record: Iap.Receipt) = com.galvivo.idleMainUntil { record.finished }
}
