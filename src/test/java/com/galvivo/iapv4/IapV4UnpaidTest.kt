/*
 * Runs IAPV4 with only the IapHost setup and no PaidPlay installed. marketConnect fails and
 * returns no market list. Every market call made before or after that failed connect answers
 * IAPV4NeedMarketConnect.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.iapv4.IapHost.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.Iap

/** IAPV4 on Play's own billing client, which cannot bind off a device: nothing is ever paid. */
@RunWith(RobolectricTestRunner::class)
class IapV4UnpaidTest {
    @Before
    fun start() = IapHost.start(Iap.Product("gem100", "consumable", "Gems", "100 gems", 1.99, "USD"))

    @Test
    fun marketConnectReportsTheBillingFailureAndNothingCanBeBought() {
        // Before any connect, a purchase is refused for lack of a connected market.
        assertEquals(ResultAPI.Code.IAPV4NeedMarketConnect, IapHost.purchase("gem100").first.code)

        val (result, types) = IapHost.marketConnect()
        assertEquals(ResultAPI.Code.IAPV4FailMarketConnect, result.code)
        assertNull(types)

        // A failed connect leaves the market unconnected, so purchase, restore and product info
        // all still ask for a connect.
        assertEquals(ResultAPI.Code.IAPV4NeedMarketConnect, IapHost.purchase("gem100").first.code)
        assertEquals(ResultAPI.Code.IAPV4NeedMarketConnect, IapHost.restore().first.code)
        assertEquals(ResultAPI.Code.IAPV4NeedMarketConnect, await<ResultAPI> { done -> IAPV4.getProductInfo { r, _, _ -> done(r) } }.code)
    }
}
