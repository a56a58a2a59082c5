/*
 * Sends the IAP v4 calls (market, product, pre-purchase, purchase, post-purchase) to BackendServer
 * and checks the answers against the server's iap catalogue. Every request goes through base,
 * which sets api, appid, market_id and vid, and all of them run with retryNetwork off so a refusal
 * is never resent. receipt builds a Play purchase JSON and signs it with the server's key for that
 * app and market, so a test can change the state or swap the signature. The purchase test depends
 * on call order: a receipt is refused before pre-purchase, accepted once after it, and refused
 * when repeated; post-purchase likewise accepts it once.
 */
package com.galvivo.protocol.iapv4

import com.galvivo.HostStart
import com.galvivo.core.Configuration
import com.galvivo.protocol.Protocol
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer
import stubs.backend.Iap

@RunWith(RobolectricTestRunner::class)
class IapV4ProtocolTest {
    private val server = BackendServer()
    /**
     * Sent as market_id and used as the market when the server signs a receipt or adds a product.
     */
    private val google = 2
    private val vid = "10000001"
    private val accountUuid = "8d9c3c4e-0000-3000-8000-000000000001"

    @Before
    fun start() {
        HostStart.run()
        System.setProperty("hive.serverUrl", server.start())
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty("hive.serverUrl")
    }

    private fun gem(pid: String = "gem100") = Iap.Product(pid, "consumable", "Gems", "100 gems", 1.99, "USD")

    /**
     * Returns the same Protocol through apply, so the type-specific setParam calls can be chained
     * after it.
     */
    private fun <T : IapV4> Protocol<T>.base(api: String) = apply {
        setParam("api", api)
        setParam("appid", Configuration.appId)
        setParam("market_id", google)
        setParam("vid", vid)
    }

    private fun purchase(api: String, fields: JSONObject) = Protocol<Purchase>().base(api).apply {
        retryNetwork = false
        // Copies each field as its own parameter, using get so numbers stay numbers rather than
        // becoming strings.
        fields.keys().forEach { setParam(it, fields.get(it)) }
    }.request().response

    /** A paid Play purchase of [pid] by the account, signed by the stand-in's market key. */
    private fun receipt(pid: String, token: String, state: Int = 0): String {
        val json = JSONObject().put("orderId", "GPA.$token").put("packageName", Configuration.appId).put("productId", pid)
            .put("purchaseState", state).put("purchaseToken", token).put("obfuscatedAccountId", accountUuid).toString()
        return JSONObject().put("purchase", json).put("signature", server.iap.sign(Configuration.appId, google, json)).toString()
    }

    @Test
    fun marketsComeFromTheCatalogueAndACurrentCacheGetsNoList() {
        // With no products in the catalogue the call still succeeds, but market_list is empty.
        val empty = Protocol<Market>().base("market").apply { retryNetwork = false }.request().response
        assertTrue(empty.isSuccess)
        assertEquals(0, empty.contentJSONObject.getJSONArray("market_list").length())

        server.iap.addProduct(Configuration.appId, google, gem())
        val listed = Protocol<Market>().base("market").apply { retryNetwork = false }.request().response
        val market = listed.contentJSONObject.getJSONArray("market_list").getJSONObject(0)
        assertEquals(google, market.getInt("market_id"))
        assertEquals("gem100", market.getJSONArray("market_pid_list").getString(0))

        // A cache_date later than the catalogue's contents gets a successful answer with no
        // market_list key at all, not an empty list.
        val cached = Protocol<Market>().base("market").apply { retryNetwork = false; setParam("cache_date", "9999-01-01 00:00:00") }
            .request().response
        assertTrue(cached.isSuccess)
        assertFalse(cached.contentJSONObject.has("market_list"))
    }

    @Test
    fun productsTakeTheStorePrice() {
        server.iap.addProduct(Configuration.appId, google, gem())
        // The price and currency come from the store list (2.49, EUR), while the title "Gems"
        // comes from the server's catalogue.
        val store = JSONArray().put(JSONObject().put("market_pid", "gem100").put("price", 2.49).put("currency", "EUR").put("display_price", "2,49 €"))
        val response = Protocol<Product>().base("product").apply {
            retryNetwork = false
            setParam("market_pid_type", "consumable")
            setParam("market_product_list", store)
        }.request().response
        val product = response.contentJSONObject.getJSONArray("product_list").getJSONObject(0)
        assertEquals("EUR", product.getString("currency"))
        assertEquals(2.49, product.getDouble("price"), 0.0)
        assertEquals("Gems", product.getString("title"))
    }

    @Test
    fun aReceiptCountsOnceWhenBegunSignedAndPaid() {
        server.iap.addProduct(Configuration.appId, google, gem())
        // Each call copies check through JSONObject(check.toString()), so putting hiveiap_receipt
        // into one request never changes the shared check.
        val check = JSONObject().put("account_uuid", accountUuid).put("request_type", 1)

        // Before any pre-purchase, a correctly signed receipt is refused with 1000802.
        assertEquals(1000802, purchase("purchase", JSONObject(check.toString()).put("hiveiap_receipt", receipt("gem100", "t1"))).iapV4Result)

        assertTrue(purchase("pre-purchase", JSONObject().put("market_pid", "gem100").put("account_uuid", accountUuid)).isSuccess)
        // After pre-purchase, a signature replaced by "AAAA" and a receipt with state 4 both still
        // get 1000802, so only the unaltered receipt is accepted.
        val forged = JSONObject(receipt("gem100", "t1")).put("signature", "AAAA").toString()
        assertEquals(1000802, purchase("purchase", JSONObject(check.toString()).put("hiveiap_receipt", forged)).iapV4Result)
        assertEquals(1000802, purchase("purchase", JSONObject(check.toString()).put("hiveiap_receipt", receipt("gem100", "t1", state = 4))).iapV4Result)

        // The same receipt succeeds once and then gets 1000503 when sent again.
        assertTrue(purchase("purchase", JSONObject(check.toString()).put("hiveiap_receipt", receipt("gem100", "t1"))).isSuccess)
        assertEquals(1000503, purchase("purchase", JSONObject(check.toString()).put("hiveiap_receipt", receipt("gem100", "t1"))).iapV4Result)

        // post-purchase also accepts the receipt once and answers a second call with 1000512.
        assertTrue(purchase("post-purchase", JSONObject().put("hiveiap_receipt", receipt("gem100", "t1"))).isSuccess)
        assertEquals(1000512, purchase("post-purchase", JSONObject().put("hiveiap_receipt", receipt("gem100", "t1"))).iapV4Result)
    }
}
