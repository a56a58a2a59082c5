/*
 * Provides a BillingClient whose calls answer at once with OK results, mostly on the calling
 * thread. install turns JSON product entries into ProductDetails and sets
 * PlayStoreHelper.billingClientFactory, so each client the SDK builds is a PaidPlay over those
 * details and is remembered in current. launchBillingFlow adds a signed purchase to owned and
 * posts the update to the main looper. consumeAsync removes a purchase, and acknowledgePurchase
 * re-signs it as acknowledged. Calls the SDK does not use throw UnsupportedOperationException.
 */
package com.galvivo.iapv4

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.*
import com.galvivo.core.Configuration
import com.galvivo.iapv4.market.google.PlayStoreHelper
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject
import stubs.backend.BackendServer

/**
 * Google Play on a device whose account pays, for tests only (set through PlayStoreHelper's billing
 * factory): it sells [details], charges each purchase flow at once and keeps what the account owns
 * until it is consumed. Purchases are signed with the backend stand-in's key for the market.
 */
class PaidPlay(private val server: BackendServer, private val details: List<ProductDetails>, private val updates: PurchasesUpdatedListener) : BillingClient() {
    /**
     * The purchases the account holds. launchBillingFlow adds to it, consumeAsync removes from it,
     * acknowledgePurchase replaces an entry in place, and tests read it through current.
     */
    val owned = mutableListOf<Purchase>()
    /**
     * Counts orders so that every purchase, even of the same pid, gets a distinct order id and
     * token.
     */
    private var orders = 0

    companion object {
        /** The client the SDK built last. */
        var current: PaidPlay? = null

        fun install(server: BackendServer, vararg products: JSONObject) {
            // ProductDetails is built from JSON text through its String constructor, which is
            // opened by reflection because it is not public.
            val details = products.map { ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }.newInstance(it.toString()) }
            // The factory ignores the activity. Every client it builds shares the same details but
            // starts with an empty owned list.
            PlayStoreHelper.billingClientFactory = { _: Activity, l: PurchasesUpdatedListener -> PaidPlay(server, details, l).also { current = it } }
        }

        /**
         * A one-time product priced in EUR. formattedPrice divides micros by 1e6, so 2_490_000
         * shows as €2.49.
         */
        fun inapp(pid: String, micros: Long) = JSONObject().put("productId", pid).put("type", "inapp").put("title", pid).put("name", pid)
            .put("description", pid).put("oneTimePurchaseOfferDetails", JSONObject().put("priceAmountMicros", micros)
                .put("priceCurrencyCode", "EUR").put("formattedPrice", "€${micros / 1e6}"))

        /**
         * A subscription with one base plan named monthly, whose offer token is offer-<pid>, and
         * one pricing phase billed every P1M.
         */
        fun subs(pid: String, micros: Long) = JSONObject().put("productId", pid).put("type", "subs").put("title", pid).put("name", pid)
            .put("description", pid).put("subscriptionOfferDetails", org.json.JSONArray().put(JSONObject().put("basePlanId", "monthly")
                .put("offerIdToken", "offer-$pid").put("offerTags", org.json.JSONArray()).put("pricingPhases", org.json.JSONArray().put(
                    JSONObject().put("priceAmountMicros", micros).put("priceCurrencyCode", "EUR").put("formattedPrice", "€${micros / 1e6}")
                        .put("billingPeriod", "P1M").put("recurrenceMode", 1).put("billingCycleCount", 0)))))
    }

    private fun result(code: Int = BillingResponseCode.OK) = BillingResult.newBuilder().setResponseCode(code).build()

    /**
     * Finds a purchase's product type by its first product id. It throws NoSuchElementException if
     * that pid is not in details.
     */
    private fun type(p: Purchase) = details.first { it.productId == p.products[0] }.productType

    /**
     * Signs the exact JSON text that becomes originalJson, using the server's key for this app and
     * market argument 2, the same argument IapHost registers products with.
     */
    private fun sign(json: JSONObject) = json.toString().let { Purchase(it, server.iap.sign(Configuration.appId, 2, it)) }

    override fun getConnectionState() = ConnectionState.CONNECTED
    override fun isReady() = true
    /**
     * Setup succeeds synchronously on the caller's thread.
     */
    override fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(result())
    override fun endConnection() {}
    /**
     * Answers with every product detail, whatever the params ask for.
     */
    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) =
        listener.onProductDetailsResponse(result(), details)
    // zza() of the 7.1.1 params is the product type asked for.
    override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(result(), owned.filter { type(it) == params.zza() })

    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // zzh() of the 7.1.1 params lists the products of the flow; zza() of each is its details.
        val pid = (params.zzh().single() as BillingFlowParams.ProductDetailsParams).zza().productId
        // A pid still held is refused with ITEM_ALREADY_OWNED until it is consumed. This is why a
        // second purchase of an unfinished product fails.
        if (owned.any { it.products[0] == pid }) return result(BillingResponseCode.ITEM_ALREADY_OWNED)
        // zze() is the token of the subscription a change replaces: it ends with the new one.
        params.zze()?.let { old -> owned.removeIf { it.purchaseToken == old } }
        // Pre-increment makes the first order 1, for example order GPA.1 with token
        // token-gem100-1.
        val n = ++orders
        // The purchase carries the app id as package name, the signed-in account's uuid, and a
        // time from the system clock.
        val purchase = sign(JSONObject().put("orderId", "GPA.$n").put("packageName", Configuration.appId).put("productId", pid)
            .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("purchaseToken", "token-$pid-$n")
            .put("obfuscatedAccountId", HiveLifecycle.account.accountUuid).put("quantity", 1).put("acknowledged", false))
        // Recorded before the update is posted, so it is already owned when the SDK handles the
        // update.
        owned += purchase
        // The update arrives only after launchBillingFlow has returned, once the main looper is
        // idled.
        Handler(Looper.getMainLooper()).post { updates.onPurchasesUpdated(result(), listOf(purchase)) }
        return result()
    }

    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        // Matches on token. An unknown token answers ITEM_NOT_OWNED, which is what a second
        // transactionFinish of a consumable meets.
        val found = owned.removeIf { it.purchaseToken == params.purchaseToken }
        listener.onConsumeResponse(result(if (found) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken)
    }

    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val i = owned.indexOfFirst { it.purchaseToken == params.purchaseToken }
        // Purchase has no setter, so its JSON is copied with acknowledged true and signed again at
        // the same index.
        if (i >= 0) owned[i] = sign(JSONObject(owned[i].originalJson).put("acknowledged", true))
        listener.onAcknowledgePurchaseResponse(result(if (i >= 0) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED))
    }

    /**
     * Reports every feature as supported.
     */
    override fun isFeatureSupported(feature: String) = result()
    /**
     * Returns OK after calling the listener synchronously with NO_ACTION_NEEDED.
     */
    override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener) =
        result().also { l.onInAppMessageResponse(InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED, null)) }
    override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener) = unsupported()
    override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener) = unsupported()
    override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) = unsupported()
    override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) = unsupported()
    override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) = unsupported()
    override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) = unsupported()
    override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) = unsupported()
    @Deprecated("old API") override fun queryPurchaseHistoryAsync(p: QueryPurchaseHistoryParams, l: PurchaseHistoryResponseListener) = unsupported()
    @Deprecated("old API") override fun queryPurchaseHistoryAsync(t: String, l: PurchaseHistoryResponseListener) = unsupported()
    @Deprecated("old API") override fun queryPurchasesAsync(t: String, l: PurchasesResponseListener) = unsupported()
    @Deprecated("old API") override fun querySkuDetailsAsync(p: SkuDetailsParams, l: SkuDetailsResponseListener) = unsupported()

    /**
     * The Nothing return type lets every override above use it, whatever that method declares it
     * returns.
     */
    private fun unsupported(): Nothing = throw UnsupportedOperationException("not used by the SDK")
}
