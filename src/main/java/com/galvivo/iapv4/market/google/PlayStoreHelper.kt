/*
 * Wraps a Google Play Billing client for one activity and turns its callback APIs into suspend
 * functions plus a listener-based purchase flow. Before each query, purchase, consume or
 * acknowledge call, the code checks the client's readiness and isConnected, and reconnects through
 * awaitStartConnection. If reconnecting fails, the call returns a failure result or null. The
 * purchase in progress is held in purchaseListener: purchaseFlow sets it, and either the
 * purchases-updated callback or the onResume timeout delivers one result and clears it. Purchase
 * updates that match no pending flow go to iapUpdatedListener, and onDestroy ends the connection.
 */
package com.galvivo.iapv4.market.google

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.InAppMessageParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.galvivo.logger.LoggerImpl
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

// Postcondition : resume한 뒤엔 반드시 return을 호출해서 함수 종료
class PlayStoreHelper(
    private val activity: Activity,
    private val iapUpdatedListener: () -> Unit
) {
    /**
     * Built lazily and rebuilt by getBillingClient once it reports DISCONNECTED or CLOSED.
     * onDestroy and a failed connection attempt set it back to null.
     */
    private var billingClient: BillingClient? = null
    /**
     * Written only by the connection callbacks, and true only after setup returned OK. Every
     * operation checks it together with isReady, so a client whose last setup failed still goes
     * through a reconnect.
     */
    private var isConnected = false
    /**
     * The SupervisorJob gives every coroutine launched with this context one shared parent, so one
     * of them failing does not cancel the others.
     */
    private val ioDispatcher = Dispatchers.IO + SupervisorJob()
    private val mainDispatcher = Dispatchers.Main
    /**
     * Read by the delayed check posted in onResume. If the activity paused again within the delay,
     * that check skips the timeout.
     */
    private var isPause = false
    /**
     * The single pending purchase; a new purchaseFlow replaces any earlier one. It is cleared
     * whenever a result is handed to its listener, so the success, failure and timeout paths
     * deliver at most one result per flow.
     */
    private var purchaseListener: PurchaseFlowListener? = null

    companion object {
        /**
         * Builds the BillingClient in place of Play's when set. Only tests set it: Play's client
         * cannot connect off a device, so without it every purchase answers unpaid.
         */
        internal var billingClientFactory: ((Activity, PurchasesUpdatedListener) -> BillingClient)? = null
    }

    /**
     * Keeps the flow's product and account id next to the caller's callback so that incoming
     * purchase updates can be matched against them.
     */
    private class PurchaseFlowListener(
        val productDetail: ProductDetails,
        val obfuscatedAccountId: String?,
        val outerListener: (result: BillingResult, purchase: Purchase?) -> Unit
    )

    /**
     * If a purchase is still pending when the activity resumes, this waits 5000 ms. If no purchase
     * update has cleared purchaseListener by then and the activity has not paused again, the flow
     * ends with ERROR and no purchase, so a flow whose update never arrives still reports a
     * result.
     */
    fun onResume(){
        isPause = false
        if (purchaseListener != null) {
            Handler(Looper.getMainLooper()).postDelayed({
                if (isPause) return@postDelayed
                // Read again after the delay because the purchases-updated callback may have
                // delivered a result and cleared the field in the meantime.
                val listener = purchaseListener
                if (listener != null) {
                    val result = BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                        .setDebugMessage("PlayStoreHelper onResume purchase failed, timeout")
                        .build()
                    LoggerImpl.w("[HiveIAP] PlayStoreHelper onResume purchase failed, timeout")
                    listener.outerListener(result, null)
                    purchaseListener = null
                }
            }, 5000L)
        }
    }

    fun onPause(){
        isPause = true
    }

    fun onDestroy() {
        // Ends the connection on the main thread, the same thread that starts connections and
        // launches the billing flow. Any later call builds a fresh client through
        // getBillingClient.
        CoroutineScope(mainDispatcher).launch {
            billingClient?.endConnection()
            billingClient = null
        }
    }

    /**
     * Returns the current client unless it is missing, DISCONNECTED or CLOSED; in those cases it
     * builds a new one with pending one-time purchases enabled. Building does not connect, so the
     * returned client may not be ready, and callers connect through awaitStartConnection.
     */
    private fun getBillingClient(): BillingClient {
        if(billingClient?.connectionState == BillingClient.ConnectionState.DISCONNECTED
            || billingClient?.connectionState == BillingClient.ConnectionState.CLOSED
        ) {
            billingClient = null
        }
        billingClient?.let {
            return it
        }

        val builder = BillingClient.newBuilder(activity)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build())
        // Logs each update, then on the main thread either routes it to the pending flow or
        // notifies iapUpdatedListener.
        val purchasesUpdatedListener =
            PurchasesUpdatedListener { billingResult, purchaseList ->
                CoroutineScope(ioDispatcher).launch {
                    LoggerImpl.i("[HiveIAP] PlayStoreHelper billingResult: ${billingResult.responseCode} (${billingResult.debugMessage})")
                    val state = billingResult.responseCode
                    val listener = purchaseListener
                    // purchaseListener is read here on the IO thread, before switching to the main
                    // thread.
                    if (listener != null) {
                        withContext(mainDispatcher) {
                            if (state == BillingClient.BillingResponseCode.OK && purchaseList != null) {
                                purchaseList.forEach {
                                    LoggerImpl.dL("[HiveIAP] PlayStoreHelper Billing State Updated $it")
                                    LoggerImpl.dR("[HiveIAP] PlayStoreHelper Billing State Updated ")
                                    if (listener.productDetail.productId == it.products.first()) {
                                        if (listener.obfuscatedAccountId
                                            == it.accountIdentifiers?.obfuscatedAccountId) {
                                            listener.outerListener(billingResult, purchaseList.first())
                                            purchaseListener = null
                                            return@withContext
                                        }
                                    }
                                }
                                // Reached when no purchase matched. The flow stays pending and the
                                // update is handed to iapUpdatedListener instead.
                                LoggerImpl.iL("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated : $purchaseList \nbut now Purchasing!")
                                LoggerImpl.iR("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated \nbut now Purchasing!")
                                iapUpdatedListener()
                            } else {
                                // Any non-OK code, or OK with a null list, ends the pending flow
                                // with that result and no purchase.
                                listener.outerListener(billingResult, null)
                                purchaseListener = null
                            }
                        }
                    } else {
                        // With no flow pending, every update triggers iapUpdatedListener on the
                        // main thread, failures included; the purchases themselves are only logged
                        // here.
                        if (state == BillingClient.BillingResponseCode.OK && purchaseList != null) {
                            purchaseList.forEach {
                                LoggerImpl.iL("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated : $it")
                                LoggerImpl.iR("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated")
                            }
                        }
                        withContext(mainDispatcher) {
                            iapUpdatedListener()
                        }
                    }
                }
            }
        // A test factory, when set, replaces the Play builder; otherwise the listener is attached
        // to the builder prepared above.
        billingClient = billingClientFactory?.invoke(activity, purchasesUpdatedListener)
            ?: builder.setListener(purchasesUpdatedListener).build()
        return billingClient as BillingClient
    }

    /**
     * Suspends until setup finishes or the service disconnects, and resumes true only when setup
     * returned OK. startConnection runs on the main thread. The isActive checks let only the first
     * outcome resume the continuation, since a disconnect can arrive after setup. If
     * startConnection throws, the client is torn down so the next call builds a fresh one.
     */
    suspend fun awaitStartConnection() = suspendCancellableCoroutine<Boolean> { continuation ->
        LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitStartConnection")
        CoroutineScope(mainDispatcher).launch {
            try {
                getBillingClient().startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        isConnected = billingResult.responseCode == BillingClient.BillingResponseCode.OK
                        if (continuation.isActive) {
                            continuation.resume(isConnected)
                        }
                    }

                    override fun onBillingServiceDisconnected() {
                        isConnected = false
                        if (continuation.isActive) {
                            continuation.resume(false)
                        }
                    }
                })
            } catch (throwable: Throwable) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper connecting exception : $throwable")
                isConnected = false
                billingClient?.endConnection()
                billingClient = null

                if(continuation.isActive) continuation.resume(false)
            }
        }
    }

    /**
     * Returns details for one-time products, or null when reconnecting fails or the query throws.
     */
    suspend fun awaitQueryConsumableProductDetails(productList: ArrayList<String>) =
        queryProductDetailsAsync(productList, BillingClient.ProductType.INAPP)

    suspend fun awaitQuerySubsProductDetails(productList: ArrayList<String>) =
        queryProductDetailsAsync(productList, BillingClient.ProductType.SUBS)

    /**
     * Reconnects if needed, then builds one Product entry per id with the given type. It resumes
     * with whatever details list the library passes and ignores the billing result code. An empty
     * id list is still sent to the query.
     */
    private suspend fun queryProductDetailsAsync(productList: ArrayList<String>, productType: String): List<ProductDetails>? {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper queryProductDetailsAsync ProductType: (${productType})")
        if (!getBillingClient().isReady || !isConnected) {
            if(!awaitStartConnection()) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper queryProductDetailsAsync reconnect failed")
                return null
            }
        }
        return suspendCancellableCoroutine { continuation ->
            val queryProductList = ArrayList<QueryProductDetailsParams.Product>()

            productList.forEach { productName ->
                queryProductList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productName)
                        .setProductType(productType)
                        .build()
                )
            }
            val queryParams = QueryProductDetailsParams.newBuilder()
                .setProductList(queryProductList)
                .build()
            try {
                // The BillingResult argument is discarded, so a failed query shows up only through
                // the list the library returns.
                getBillingClient().queryProductDetailsAsync(queryParams) { _, productDetailsList ->
                    if (continuation.isActive) {
                        continuation.resume(productDetailsList)
                    }
                }
            } catch (throwable : Throwable) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper queryProductDetailsAsync exception: $throwable")
                if (continuation.isActive) {
                    continuation.resume(null)
                }
            }
        }
    }

    /**
     * Launches the Play purchase screen for one product. On the IO dispatcher it reconnects if
     * needed, reporting SERVICE_UNAVAILABLE if that fails, and builds the flow params. It then
     * switches to the main thread, stores the pending flow and launches. A launch that does not
     * return OK is reported at once and the pending flow is cleared. Otherwise the result arrives
     * later through the purchases-updated callback or the onResume timeout.
     */
    fun purchaseFlow(
        activity: Activity,
        productDetails: ProductDetails,
        offerToken: String?,
        oldPurchase: Purchase?,
        obfuscatedAccountId: String?,
        listener: (result: BillingResult, purchase: Purchase?) -> Unit
    ) {
        LoggerImpl.iL("[HiveIAP] PlayStoreHelper purchaseFlow: $productDetails\n    offerToken: $offerToken\n    oldPurchase: $oldPurchase")
        LoggerImpl.iR("[HiveIAP] PlayStoreHelper purchaseFlow")
        CoroutineScope(ioDispatcher).launch {
            if (!getBillingClient().isReady || !isConnected) {
                if(!awaitStartConnection()) {
                    LoggerImpl.e("[HiveIAP] PlayStoreHelper purchaseFlow reconnect failed")
                    val result = BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
                        .setDebugMessage("PlayStoreHelper purchaseFlow reconnect failed")
                        .build()
                    listener(result, null)
                    return@launch
                }
            }
            val builder = BillingFlowParams.newBuilder()
            val productDetailsParamsList = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder().apply {
                    this.setProductDetails(productDetails)
                    // Subscriptions need an offer token. A null or blank argument falls back to
                    // the first offer's token, or to an empty string when the product has no
                    // offers. Only subscriptions are marked as personalized offers.
                    if (productDetails.productType == BillingClient.ProductType.SUBS) {
                        setOfferToken(
                            if (offerToken.isNullOrBlank()) {
                                productDetails.subscriptionOfferDetails?.get(0)?.offerToken ?: ""
                            } else {
                                offerToken
                            }
                        )
                        builder.setIsOfferPersonalized(true)
                    }
                }.build()
            )

            builder.setProductDetailsParamsList(productDetailsParamsList)
            // When an existing subscription purchase is given, its token is passed so the new
            // purchase replaces it with time proration.
            if (oldPurchase != null) {
                val subscriptionUpdateParams =
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(oldPurchase.purchaseToken)
                        .setSubscriptionReplacementMode(
                            BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
                        .build()
                builder.setSubscriptionUpdateParams(subscriptionUpdateParams)
            }
            // The same account id is compared against incoming purchases when matching them to
            // this flow.
            if (obfuscatedAccountId != null) {
                builder.setObfuscatedAccountId(obfuscatedAccountId)
            }
            val params = builder.build()
            withContext(mainDispatcher) {
                // Stored before launchBillingFlow so that a purchase update following the launch
                // finds this flow pending.
                purchaseListener = PurchaseFlowListener(productDetails, obfuscatedAccountId, listener)
                val launchResult = getBillingClient().launchBillingFlow(activity, params)
                if (launchResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    listener(launchResult, null)
                    purchaseListener = null
                }
            }
        }
    }

    /**
     * Returns the billing result and the owned purchases of one product type. If reconnecting
     * fails, it returns SERVICE_UNAVAILABLE with a null list. Exceptions from the query are not
     * caught here; awaitFindPurchase catches them.
     */
    suspend fun queryPurchasesAsync(productType: String): Pair<BillingResult, List<Purchase>?> {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper queryPurchasesAsync")
        if (!getBillingClient().isReady || !isConnected) {
            if(!awaitStartConnection()) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper queryPurchasesAsync reconnect failed")
                val result = BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
                    .setDebugMessage("PlayStoreHelper queryPurchasesAsync reconnect failed")
                    .build()
                return Pair(result, null)
            }
        }
        return suspendCancellableCoroutine { continuation ->
            getBillingClient().queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(productType)
                    .build()
            ) { billingResult, purchases ->
                if (continuation.isActive) {
                    continuation.resume(Pair(billingResult, purchases))
                }
            }
        }
    }

    /**
     * Finds the owned one-time purchase for productId and consumes it by its token, resuming with
     * the consume result and that purchase. When no purchase is found, which includes a failed
     * reconnect or a failed query, it resumes with ITEM_NOT_OWNED and null.
     */
    suspend fun awaitConsumePurchase(productId: String) = suspendCancellableCoroutine<Pair<BillingResult, Purchase?>> { continuation ->
        LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitConsumePurchase: $productId")
        CoroutineScope(ioDispatcher).launch {
            awaitFindPurchase(productId, BillingClient.ProductType.INAPP)?.let { purchase ->
                val consumeParams =  ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                getBillingClient().consumeAsync(consumeParams, object : ConsumeResponseListener {
                    override fun onConsumeResponse(result: BillingResult, token: String) {
                        LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitConsumePurchase Result: ${result.responseCode} (${result.debugMessage})")
                        if (continuation.isActive){
                            continuation.resume(Pair(result, purchase))
                        }
                    }
                })
            } ?: run {
                val failedResult = BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                    .setDebugMessage("PlayStoreHelper awaitConsumePurchase item not owned: $productId")
                    .build()
                if (continuation.isActive){
                    continuation.resume(Pair(failedResult, null))
                }
            }
        }
    }

    /**
     * Works like awaitConsumePurchase but for subscriptions: the owned purchase is acknowledged
     * instead of consumed, and ITEM_NOT_OWNED with null is returned when none is found.
     */
    suspend fun awaitAcknowledgePurchase(productId: String) = suspendCancellableCoroutine<Pair<BillingResult, Purchase?>> { continuation ->
        LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitAcknowledgePurchase: $productId")
        CoroutineScope(ioDispatcher).launch {
            awaitFindPurchase(productId, BillingClient.ProductType.SUBS)?.let { purchase ->
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                getBillingClient().acknowledgePurchase(acknowledgePurchaseParams,
                    object : AcknowledgePurchaseResponseListener {
                        override fun onAcknowledgePurchaseResponse(result: BillingResult) {
                            LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitAcknowledgePurchase Result: ${result.responseCode} (${result.debugMessage})")
                            if (continuation.isActive) {
                                continuation.resume(Pair(result, purchase))
                            }
                        }
                    })
            } ?: run {
                val failedResult = BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                    .setDebugMessage("PlayStoreHelper awaitAcknowledgePurchase item not owned: $productId")
                    .build()
                if (continuation.isActive) {
                    continuation.resume(Pair(failedResult, null))
                }
            }
        }
    }

    // 아래 코드 역시 각각의 핸들러 내에서 continuation이 resume되고 코루틴 태스크가 종료되었는지 확인해야 함
    private suspend fun awaitFindPurchase(productId: String, productType: String) = suspendCancellableCoroutine<Purchase?> { continuation ->
        LoggerImpl.d("[HiveIAP] PlayStoreHelper awaitFindPurchase: $productId")
        // Reconnects if needed, queries owned purchases of the given type and resumes with the
        // first one whose first product id equals productId. It resumes with null when
        // reconnecting fails, the list is null, nothing matches or the query throws.
        CoroutineScope(ioDispatcher).launch {
            if (!getBillingClient().isReady || !isConnected) {
                if(!awaitStartConnection()) {
                    LoggerImpl.e("[HiveIAP] PlayStoreHelper findPurchase reconnect failed")
                    if (continuation.isActive) {
                        continuation.resume(null)
                    }
                    return@launch
                }
            }
            try {
                queryPurchasesAsync(productType).second?.let { purchaseList ->
                    purchaseList.firstOrNull { it?.products?.get(0) == productId }?.let {
                        LoggerImpl.d("[HiveIAP] PlayStoreHelper awaitFindPurchase find on queryPurchasesAsync: $productId")
                        if (continuation.isActive) {
                            continuation.resume(it)
                        }
                        // Leaving the coroutine right after resuming keeps the null resume below
                        // from running for the same call.
                        return@launch
                    }
                }
                if (continuation.isActive) {
                    continuation.resume(null)
                }
            } catch (throwable : Throwable) {
                LoggerImpl.w("[HiveIAP] PlayStoreHelper awaitFindPurchase queryPurchasesAsync exception: $throwable")
                if (continuation.isActive) {
                    continuation.resume(null)
                }
            }
        }
    }

    /**
     * Codes 2 and 3 are turned into names for the log line only; the raw integer goes into the
     * params. Messages are shown on the main thread without a reconnect check first, and the
     * result's response code is forwarded to the optional listener.
     */
    fun showInAppMessages(categoryId: Int, listener: ((Int) -> Unit)? = null) {
        val categoryIdString = when(categoryId) {
            2 -> "TRANSACTIONAL"
            3 -> "PROMOTIONAL"
            else -> categoryId.toString()
        }
        LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages($categoryIdString)")
        CoroutineScope(mainDispatcher).launch {
            val inAppMessageParams = InAppMessageParams.newBuilder()
                .addInAppMessageCategoryToShow(categoryId)
                .build()
            getBillingClient().showInAppMessages(activity, inAppMessageParams) { inAppMessageResult ->
                listener?.invoke(inAppMessageResult.responseCode)
            }
        }
    }
}
