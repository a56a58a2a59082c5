package stubs.backend

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * The IAP side of the backend: the markets and products each app sells, the purchases begun
 * (pre-purchase), the receipts checked and, among them, the refunded ones the repayment screen lists (`iapv4/refund`). A market signs its purchases with a key pair of its own
 * (standing in for the app's licence key of the store); a receipt counts only when its signature
 * holds, it belongs to the account that began the purchase, and it is paid.
 */
class Iap {
    /** [type] is "consumable" or "subscription". */
    class Product(
        val marketPid: String, val type: String, val title: String, val description: String,
        val price: Double, val currency: String,
    )

    class Market(val marketId: Int, val receiptLevel: Int) {
        val products: MutableList<Product> = CopyOnWriteArrayList()
        val keys: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()

        /** When the market or its products last changed. */
        @Volatile var updated: Instant = Instant.now()
    }

    class PrePurchase(val appid: String, val vid: String, val accountUuid: String, val marketPid: String, val iapPayload: String?) {
        @Volatile var receiptToken: String? = null
    }

    /**
     * A checked receipt; [finished] once the game has finished the transaction. The operator sets [refunded] when the
     * store paid the money back, and [repaid] when the player has paid it again.
     */
    class Receipt(val appid: String, val vid: String, val marketId: Int, val marketPid: String, val orderId: String, val token: String) {
        @Volatile var finished = false
        @Volatile var refunded: Instant? = null
        @Volatile var repaid = false
    }

    private val markets = ConcurrentHashMap<String, MutableMap<Int, Market>>()
    val prePurchases: MutableList<PrePurchase> = CopyOnWriteArrayList()
    val receipts: MutableList<Receipt> = CopyOnWriteArrayList()

    /** How many of the coming receipt checks and finishes are refused, as by a receipt service that is down; each counts down. */
    val receiptServiceDown = java.util.concurrent.atomic.AtomicInteger(0)

    /** The refunded receipts of player [vid] in [appid] that are not repaid yet: such a player signs in as a refund user. */
    fun owing(appid: String, vid: String) = receipts.filter { it.appid == appid && it.vid == vid && it.refunded != null && !it.repaid }

    /** The markets of [appid] by market id (2 is Google Play). */
    fun markets(appid: String): MutableMap<Int, Market> = markets.getOrPut(appid) { ConcurrentHashMap() }

    /** Lets [appid] sell [product] in market [marketId], adding the market when it is new. */
    fun addProduct(appid: String, marketId: Int, product: Product, receiptLevel: Int = 1) {
        val market = markets(appid).getOrPut(marketId) { Market(marketId, receiptLevel) }
        market.products.removeAll { it.marketPid == product.marketPid }
        market.products += product
        market.updated = Instant.now()
    }

    /** The signature the store gives [purchaseJson] of [appid] in [marketId] (Base64 SHA1withRSA). */
    fun sign(appid: String, marketId: Int, purchaseJson: String): String {
        val market = markets(appid)[marketId] ?: error("no market $marketId for $appid")
        val signer = Signature.getInstance("SHA1withRSA").apply { initSign(market.keys.private); update(purchaseJson.toByteArray()) }
        return Base64.getEncoder().encodeToString(signer.sign())
    }

    internal fun verify(market: Market, purchaseJson: String, signature: String): Boolean = runCatching {
        Signature.getInstance("SHA1withRSA").run {
            initVerify(market.keys.public)
            update(purchaseJson.toByteArray())
            verify(Base64.getDecoder().decode(signature))
        }
    }.getOrDefault(false)
}

private val IAP_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US).withZone(ZoneOffset.UTC)

/** The result names of the market selection page, by market id. */
private val MARKET_NAMES = mapOf(
    1 to "apple", 2 to "google", 3 to "lebi", 4 to "onestore", 5 to "amazon", 6 to "samsung",
    7 to "huawei", 9 to "oppo", 10 to "vivo", 12 to "xiaomi", 13 to "huawei_china",
)

private const val INVALID_PARAM = 1000006
private const val INVALID_RECEIPT = 1000802
private const val ALREADY_CHECKED = 1000503
private const val ALREADY_FINISHED = 1000512
private const val SERVICE_DOWN = 1000900

private fun iapResult(code: Int, message: String, vararg fields: Pair<String, Any?>) =
    BackendReply.json(jsonOf("result" to code, "result_msg" to message, *fields))

internal fun BackendServer.iapRoutes() {
    route("iapv4/market") { req ->
        val body = req.json
        val appid = body.optString("appid").ifBlank { return@route iapResult(INVALID_PARAM, "appid is required") }
        val markets = iap.markets(appid).values.sortedBy { it.marketId }
        val newest = markets.maxOfOrNull { it.updated }
        val cacheDate = body.optString("cache_date")
        // A client whose cached list is newer than every change gets no list: its cache holds.
        val list = if (cacheDate.isNotBlank() && newest != null && cacheDate > IAP_DATE.format(newest)) null else {
            JSONArray().apply {
                markets.forEach { m ->
                    put(jsonOf(
                        "market_id" to m.marketId,
                        "market_app_id" to appid,
                        "receipt_level" to m.receiptLevel,
                        "market_pid_list" to JSONArray(m.products.filter { it.type == "consumable" }.map { it.marketPid }),
                        "market_subs_pid_list" to JSONArray(m.products.filter { it.type == "subscription" }.map { it.marketPid }),
                    ))
                }
            }
        }
        val selectUrl = if (markets.size > 1) "$baseUrl/iapv4/market_select?appid=${java.net.URLEncoder.encode(appid, "UTF-8")}" else ""
        iapResult(0, "success", "market_list" to list, "market_select_url" to selectUrl)
    }

    route("iapv4/market_select") { req ->
        val appid = req.query["appid"].orEmpty()
        val language = runCatching { req.json.optString("language") }.getOrNull().orEmpty().ifBlank { "en" }
        val links = iap.markets(appid).keys.sorted().mapNotNull { id ->
            MARKET_NAMES[id]?.let { "<li><a href=\"c2s://marketSelectResult?result=$it\">$it</a></li>" }
        }.joinToString("")
        BackendReply.html("<!DOCTYPE html><html lang=\"$language\"><head><meta charset=\"utf-8\"></head><body>" +
            "<ul>$links</ul><p><a href=\"c2s://marketSelectResult?result=cancel\">cancel</a></p></body></html>")
    }

    route("iapv4/product") { req ->
        val body = req.json
        val appid = body.optString("appid")
        // The store's answer for each pid (price, currency, display price) wins over the catalogue.
        val storeProducts = body.optJSONArray("market_product_list") ?: JSONArray()
        val byPid = (0 until storeProducts.length()).mapNotNull { storeProducts.optJSONObject(it) }.associateBy { it.optString("market_pid") }
        val market = iap.markets(appid)[body.optInt("market_id", 0)]
            // Without a selected market the one market of the app answers, or among several the one selling the listed pids.
            ?: iap.markets(appid).values.singleOrNull()
            ?: iap.markets(appid).values.firstOrNull { m -> m.products.any { it.marketPid in byPid } }
            ?: return@route iapResult(INVALID_PARAM, "no market of $appid for ${body.opt("market_id")}")
        val type = body.optString("market_pid_type")
        val updateDate = IAP_DATE.format(market.updated)
        if (body.optString("update_date") == updateDate) return@route iapResult(0, "success", "update_date" to updateDate)
        val list = JSONArray()
        market.products.filter { it.type == type }.forEach { p ->
            val store = byPid[p.marketPid] ?: return@forEach
            val price = store.optDouble("price", p.price)
            val currency = store.optString("currency").ifBlank { p.currency }
            list.put(jsonOf(
                "product_type" to p.type, "market_pid" to p.marketPid, "currency" to currency, "price" to price,
                "display_price" to store.optString("display_price").ifBlank { "%s %.2f".format(Locale.US, currency, price) },
                "title" to p.title, "description" to p.description, "display_original_price" to "", "original_price" to price,
                "iconUrl" to "", "coins_reward" to 0,
            ))
        }
        iapResult(0, "success", "product_list" to list, "update_date" to updateDate)
    }

    route("iapv4/purchase") { req ->
        val body = req.json
        val appid = body.optString("appid")
        val vid = body.optString("vid")
        playerRefusal(req, appid, vid)?.let { return@route it }
        val api = body.optString("api")
        if (api != "pre-purchase" && iap.receiptServiceDown.getAndUpdate { if (it > 0) it - 1 else 0 } > 0) {
            return@route iapResult(SERVICE_DOWN, "receipt service unavailable, try again later")
        }
        when (api) {
            "pre-purchase" -> prePurchase(appid, vid, body)
            "purchase" -> checkReceipt(appid, vid, body)
            "post-purchase" -> finishReceipt(appid, vid, body)
            else -> iapResult(INVALID_PARAM, "unknown api ${body.optString("api")}")
        }
    }

    route("iapv4/restore_purchase") { req ->
        val body = req.json
        val open = iap.receipts.filter { it.appid == body.optString("appid") && it.vid == body.optString("vid") && !it.finished }
        iapResult(0, "success", "receipt_list" to JSONArray(open.map { jsonOf("market_pid" to it.marketPid, "order_id" to it.orderId) }))
    }

    route("iapv4/finalize_purchase") { req ->
        val body = req.json
        val receipt = body.optJSONObject("hiveiap_receipt")
        val record = iap.receipts.firstOrNull {
            it.appid == body.optString("appid") && it.vid == body.optString("vid") &&
                it.marketPid == receipt?.optString("market_pid") && it.orderId == receipt.optString("order_id")
        } ?: return@route iapResult(INVALID_RECEIPT, "no such purchase")
        if (record.finished) return@route iapResult(ALREADY_FINISHED, "already finished")
        record.finished = true
        iapResult(0, "success")
    }

    route("iapv4/refund") { req ->
        val body = req.json
        val appid = body.optString("appid")
        val vid = body.optString("vid")
        playerRefusal(req, appid, vid)?.let { return@route it }
        val list = JSONArray()
        iap.receipts.forEachIndexed { index, r ->
            val refunded = r.refunded
            if (r.appid != appid || r.vid != vid || refunded == null) return@forEachIndexed
            val product = iap.markets(appid)[r.marketId]?.products?.firstOrNull { it.marketPid == r.marketPid }
            list.put(jsonOf(
                "market_id" to r.marketId, "market_name" to MARKET_NAMES[r.marketId].orEmpty(), "market_pid" to r.marketPid,
                "title" to (product?.title ?: r.marketPid),
                "display_price" to product?.let { "%s %.2f".format(Locale.US, it.currency, it.price) }.orEmpty(),
                "refund_time" to IAP_DATE.format(refunded), "refund_index" to index,
                "state" to if (r.repaid) "complete" else "require",
            ))
        }
        iapResult(0, "success", "guide_title" to "Refunded purchases",
            "guide_content" to "Pay back the purchases refunded to you to go on playing.",
            "cs_code" to vid, "inquiry_url" to "$baseUrl/customercenter/inquiry", "refund_list" to list)
    }

    route("iapv4/signature") { req ->
        val body = req.json
        val market = iap.markets(body.optString("appid"))[body.optInt("market_id", 0)]
            ?: return@route iapResult(INVALID_PARAM, "no market")
        val signer = Signature.getInstance("SHA256withRSA").apply { initSign(market.keys.private); update(req.text.toByteArray()) }
        iapResult(0, "success", "signature" to Base64.getEncoder().encodeToString(signer.sign()))
    }
}

/** The answer refusing a request without its appid and vid, or whose access token is another player's; null when in order. */
private fun BackendServer.playerRefusal(req: BackendRequest, appid: String, vid: String): BackendReply? = when {
    appid.isBlank() || vid.isBlank() -> iapResult(INVALID_PARAM, "appid and vid are required")
    req.header("X-Access-Token") != null && req.player(players)?.playerId?.toString() != vid ->
        iapResult(INVALID_PARAM, "the access token is not the player's")
    else -> null
}

private fun BackendServer.prePurchase(appid: String, vid: String, body: JSONObject): BackendReply {
    val pid = body.optString("market_pid")
    val accountUuid = body.optString("account_uuid")
    val market = iap.markets(appid)[body.optInt("market_id", 0)] ?: return iapResult(INVALID_PARAM, "no market")
    if (market.products.none { it.marketPid == pid }) return iapResult(INVALID_PARAM, "unknown market_pid $pid")
    if (accountUuid.isBlank()) return iapResult(INVALID_PARAM, "account_uuid is required")
    iap.prePurchases += Iap.PrePurchase(appid, vid, accountUuid, pid, body.optString("iap_payload").ifBlank { null })
    return iapResult(0, "success")
}

/** The Play purchase in a receipt: (market, purchase JSON) or the failing reply. */
private fun BackendServer.openReceipt(appid: String, body: JSONObject): Pair<Pair<Iap.Market, JSONObject>?, BackendReply?> {
    val market = iap.markets(appid)[body.optInt("market_id", 0)] ?: return null to iapResult(INVALID_PARAM, "no market")
    val receipt = runCatching { JSONObject(body.optString("hiveiap_receipt")) }.getOrNull()
        ?: return null to iapResult(INVALID_RECEIPT, "hiveiap_receipt is no JSON object")
    val purchaseJson = receipt.optString("purchase")
    if (!iap.verify(market, purchaseJson, receipt.optString("signature"))) return null to iapResult(INVALID_RECEIPT, "signature does not hold")
    val purchase = JSONObject(purchaseJson)
    if (purchase.optString("packageName") != appid) return null to iapResult(INVALID_RECEIPT, "purchase of another app")
    return (market to purchase) to null
}

private fun productId(purchase: JSONObject): String =
    purchase.optString("productId").ifBlank { purchase.optJSONArray("productIds")?.optString(0).orEmpty() }

private fun BackendServer.checkReceipt(appid: String, vid: String, body: JSONObject): BackendReply {
    val (opened, failure) = openReceipt(appid, body)
    val (market, purchase) = opened ?: return failure!!
    val pid = productId(purchase)
    val token = purchase.optString("purchaseToken")
    val accountUuid = body.optString("account_uuid")
    if (market.products.none { it.marketPid == pid }) return iapResult(INVALID_RECEIPT, "unknown product $pid")
    if (purchase.optInt("purchaseState", 0) == 4) return iapResult(INVALID_RECEIPT, "the purchase is not paid yet")
    if (purchase.optString("obfuscatedAccountId") != accountUuid) return iapResult(INVALID_RECEIPT, "purchase of another account")
    if (iap.receipts.any { it.token == token }) return iapResult(ALREADY_CHECKED, "receipt already checked")
    // A new purchase (request_type 1) must have been begun by this account; a restore (2) need not.
    if (body.optInt("request_type", 1) == 1) {
        val begun = iap.prePurchases.firstOrNull {
            it.appid == appid && it.vid == vid && it.accountUuid == accountUuid && it.marketPid == pid && it.receiptToken == null
        } ?: return iapResult(INVALID_RECEIPT, "no purchase of $pid was begun")
        begun.receiptToken = token
    }
    iap.receipts += Iap.Receipt(appid, vid, market.marketId, pid, purchase.optString("orderId"), token)
    return iapResult(0, "success")
}

private fun BackendServer.finishReceipt(appid: String, vid: String, body: JSONObject): BackendReply {
    val (opened, failure) = openReceipt(appid, body)
    val (_, purchase) = opened ?: return failure!!
    val record = iap.receipts.firstOrNull { it.appid == appid && it.vid == vid && it.token == purchase.optString("purchaseToken") }
        ?: return iapResult(INVALID_RECEIPT, "receipt never checked")
    if (record.finished) return iapResult(ALREADY_FINISHED, "already finished")
    record.finished = true
    return iapResult(0, "success")
}
