package com.galvivo.iapv4.market.google

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4PurchaseParam
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IapV4Impl
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Being a Kotlin object, one instance holds the flags, helper and product map for the whole
 * process, and PlayStoreInitializer hands out this same instance as the market module.
 */
object PlayStore : BaseMarketAPI() {

    /**
     * Raised just before a billing flow is launched and lowered in finishPurchase; while it is
     * true, purchase, purchaseSubscription and both restores answer with an in-progress error
     * instead of starting.
     */
    private var isPurchasing = false
    /**
     * Raised in internalRestore before the purchase query and lowered once that query returns or
     * throws; while it is true, purchases and other restores are refused.
     */
    private var isRestoring = false

    /**
     * Every scope built from this context shares the one SupervisorJob, so a failing coroutine
     * does not cancel the others launched from this object.
     */
    private val ioDispatcher: CoroutineContext = Dispatchers.IO + SupervisorJob()
    /**
     * Used only to deliver purchaseSubscription's early failures back on the main thread.
     */
    private val mainDispatcher: MainCoroutineDispatcher = Dispatchers.Main
    /**
     * Created once, on first access, with the activity that is most recent at that moment;
     * purchase flows pass the then-current activity separately.
     */
    private val playStoreHelper by lazy {
        PlayStoreHelper(HiveActivity.recentActivity, interworkIapUpdatedListener)
    }

    /**
     * Product details keyed by product id, filled by queryProductDetails for both in-app and
     * subscription products; entries are added or overwritten but never removed in this object.
     */
    private val playStoreProducts = ConcurrentHashMap<String, PlayStoreProduct>()

    init {
        LoggerImpl.d("[HiveIAP] create PlayStore")
    }

    override fun onResume(activity: Activity) {
        super.onResume(activity)
        LoggerImpl.d("[HiveIAP] PlayStore resume")

        // On resume the base class runs first and the helper after; pause and destroy use the
        // reverse order, helper first and base class last.
        playStoreHelper.onResume()
    }

    override fun onPause(activity: Activity) {
        LoggerImpl.d("[HiveIAP] PlayStore pause")

        playStoreHelper.onPause()
        super.onPause(activity)
    }

    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] PlayStore destroy")

        // Clears all three flags, so the market reads as not connected and no stale purchase or
        // restore blocks the next activity.
        isInitialized = false
        isPurchasing = false
        isRestoring = false

        playStoreHelper.onDestroy()
        super.onDestroy(activity)
    }

    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.i("[HiveIAP] PlayStore marketConnect")

        val marketList = arrayListOf(IAPV4Type.GOOGLE_PLAYSTORE)

        // With no pids of either kind there is nothing to query, so the connect fails at once with
        // code -5 without touching Play.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            val message = "[HiveIAP] PlayStore pids is nothing"
            LoggerImpl.e("$message.")
            isInitialized = false
            listener.onIAPV4MarketInfo(
                ResultAPI(
                    -5,
                    ResultAPI.Code.IAPV4FailMarketConnect,
                    message
                ),
                marketList
            )
            return
        }

        market.marketPidList.forEach {
            LoggerImpl.i("[HiveIAP] PlayStore pid : $it")
        }

        // Waiting for the connection and querying products both suspend, so they run on the IO
        // scope and the listener is called from inside this coroutine, not directly from
        // marketConnect.
        val scope = CoroutineScope(ioDispatcher)
        // If anything in the block throws, the handler only logs it and the listener receives no
        // result for this connect.
        scope.launch(CoroutineExceptionHandler { _, throwable ->
            LoggerImpl.e("[HiveIAP] PlayStore marketConnect exception: $throwable")
        }) {
            playStoreHelper.awaitStartConnection().let { connected ->
                if (connected) {
                    // Details must be stored before getProductInfo runs, because both product info
                    // methods read only from playStoreProducts and never query Play themselves.
                    queryProductDetails()
                    isInitialized = true
                    LoggerImpl.d("[HiveIAP] PlayStore connected")
                    // Held for the success path; it reaches the listener only after the in-app
                    // query succeeds and, when subscription pids exist, the subscription query
                    // succeeds too.
                    val apiResult = ResultAPI(
                        0,
                        ResultAPI.Code.Success,
                        "[HiveIAP] PlayStore connected"
                    )

                    // get product info
                    getProductInfo { productInfoResult, _, _ ->
                        if (!productInfoResult.isSuccess) {
                            // Any in-app product info failure, including an in-app set with no
                            // entries, turns the whole connect into a -5 failure and clears
                            // isInitialized again.
                            isInitialized = false
                            listener.onIAPV4MarketInfo(
                                ResultAPI(
                                    -5,
                                    ResultAPI.Code.IAPV4FailMarketConnect,
                                    "[HiveIAP] PlayStore connect failed: query inventory fail"
                                ),
                                marketList
                            )
                        } else if (market.marketSubscriptionPidList.isNotEmpty()) {
                            // get subscription product info
                            getSubscriptionProductInfo { subscriptionProductInfoResult, _, _ ->
                                if (!subscriptionProductInfoResult.isSuccess) {
                                    // Here the in-app info loaded but the subscription info did
                                    // not, and the connect is still reported as failed.
                                    isInitialized = false
                                    listener.onIAPV4MarketInfo(
                                        ResultAPI(
                                            -5,
                                            ResultAPI.Code.IAPV4FailMarketConnect,
                                            "[HiveIAP] PlayStore connect failed: query subscription inventory fail"
                                        ),
                                        marketList
                                    )
                                } else {
                                    listener.onIAPV4MarketInfo(apiResult, marketList)
                                }
                            }
                        } else {
                            // No subscription pids are configured, so the in-app result alone
                            // decides success.
                            listener.onIAPV4MarketInfo(apiResult, marketList)
                        }
                    }
                } else {
                    // awaitStartConnection returned false, so no product query is attempted and
                    // the market stays uninitialized.
                    val message = "[HiveIAP] PlayStore connect failed: billing service unavailable"
                    LoggerImpl.w(message)
                    isInitialized = false
                    listener.onIAPV4MarketInfo(
                        ResultAPI(
                            -5,
                            ResultAPI.Code.IAPV4FailMarketConnect,
                            message
                        ),
                        marketList
                    )
                }
            }
        }
    }

    /**
     * Asks Play for the details of the market's in-app and subscription pids and keeps them in
     * playStoreProducts; pids Play does not know are left out.
     */
    private suspend fun queryProductDetails() {
        // Each kind is queried only when it has pids; a null result from the helper simply adds
        // nothing to the map.
        if (market.marketPidList.isNotEmpty()) {
            playStoreHelper.awaitQueryConsumableProductDetails(market.marketPidList)?.forEach {
                playStoreProducts[it.productId] = PlayStoreProduct(it)
            }
        }
        if (market.marketSubscriptionPidList.isNotEmpty()) {
            // Subscription entries go into the same map after the in-app ones, so a pid listed as
            // both kinds ends up holding its subscription details.
            playStoreHelper.awaitQuerySubsProductDetails(market.marketSubscriptionPidList)?.forEach {
                playStoreProducts[it.productId] = PlayStoreProduct(it)
            }
        }
    }

    /**
     * Reads only the cached map, so it answers -8 with a null list and zero balance until
     * queryProductDetails has stored at least one in-app product; that empty case answers on the
     * caller's thread.
     */
    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.i("[HiveIAP] PlayStore productInfo")

        // in-app products only
        val sortedProudctInfo = playStoreProducts
            .filter {
                // The nullable-receiver equals returns false for a null type, so entries without
                // details drop out instead of throwing.
                it.value.productDetails?.productType.equals(BillingClient.ProductType.INAPP)
            }
        if (sortedProudctInfo.isEmpty()) {
            val message = "[HiveIAP] PlayStore getProductInfo product detail is empty."
            LoggerImpl.w(message)
            listener.onIAPV4ProductInfo(
                ResultAPI(
                    -8,
                    ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail,
                    message
                ),
                null,
                0
            )
            return
        }

        // Entries are passed in the map's iteration order; no sorting happens here.
        internalProductInfo(
            "PlayStore",
            ArrayList(sortedProudctInfo.values),
            listener
        )
    }

    /**
     * Same cache read as getProductInfo, but keeping only subscription details and handing them to
     * the base class's subscription builder.
     */
    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.i("[HiveIAP] PlayStore getSubscriptionProductInfo")

        // subscription product only
        val sortedSubscriptionProudctInfo = playStoreProducts
            .filter {
                it.value.productDetails?.productType.equals(BillingClient.ProductType.SUBS)
            }
        if (sortedSubscriptionProudctInfo.isEmpty()) {
            val message =
                "[HiveIAP] PlayStore getSubscriptionProductInfo product detail is empty."
            LoggerImpl.w(message)
            listener.onIAPV4ProductInfo(
                ResultAPI(
                    -8,
                    ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail,
                    message
                ),
                null,
                0
            )
            return
        }

        internalSubscriptionProductInfo(
            "PlayStore",
            ArrayList(sortedSubscriptionProudctInfo.values),
            object : IAPV4ProductInfoListener {
                // Forwards the result, list and balance to the caller's listener unchanged.
                override fun onIAPV4ProductInfo(
                    result: ResultAPI,
                    iapv4ProductList: ArrayList<IAPV4.IAPV4Product>?,
                    balance: Int
                ) {
                    listener.onIAPV4ProductInfo(result, iapv4ProductList, balance)
                }
            }
        )
    }

    /**
     * Synchronized on the object, so the busy checks and the raising of isPurchasing run as one
     * step against the other synchronized entry points.
     */
    @Synchronized
    override fun purchase(
        marketPid: String,
        iapPayload: String?,
        quantity: Int,
        listener: IAPV4PurchaseListener
    ) {
        LoggerImpl.i("[HiveIAP] PlayStore purchase: $marketPid")

        // Purchasing is checked before restoring, so when both flags are set the caller gets the
        // purchasing code.
        if (isPurchasing) {
            val message = "[HiveIAP] PlayStore purchase error: now Purchasing!"
            LoggerImpl.e(message)
            IapV4Impl.onPurchaseFinish(
                ResultAPI(
                    -3,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    message
                ), null, listener
            )
            return
        }
        if (isRestoring) {
            val message = "[HiveIAP] PlayStore purchase error: now Restoring!"
            LoggerImpl.e(message)
            IapV4Impl.onPurchaseFinish(
                ResultAPI(
                    -3,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    message
                ), null, listener
            )
            return
        }

        // Both the base-class product info and the cached Play details are required; a pid that
        // queryProductDetails never stored fails here with -1.
        val inappProductInfo = getProductInfo(marketPid)
        val playStoreProduct = playStoreProducts[marketPid]
        val inappProductDetails = playStoreProduct?.productDetails

        if (marketPid.isBlank() || inappProductInfo == null || inappProductDetails == null) {
            val message = "[HiveIAP] PlayStore purchase error: need product info for market pid"
            LoggerImpl.w("$message: $marketPid")
            IapV4Impl.onPurchaseFinish(
                ResultAPI(
                    -1,
                    ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    message
                ), null, listener
            )
            return
        }

        LoggerImpl.i("[HiveIAP] PlayStore Purchasing: $marketPid")

        isPurchasing = true

        // Launch the billing flow
        playStoreHelper.purchaseFlow(
            HiveActivity.recentActivity,
            inappProductDetails,
            null,
            null,
            HiveLifecycle.account.accountUuid
        ) { billingResult, purchase ->
            finishPurchase(
                playStoreProduct,
                billingResult,
                purchase,
                iapPayload,
                listener
            )
        }
    }

    /**
     * The busy checks run synchronously; the product lookups, offer choice and owned-subscription
     * query run on the IO scope, and failures found there are delivered on the main thread.
     */
    @Synchronized
    override fun purchaseSubscription(
        param: IAPV4PurchaseParam,
        listener: IAPV4PurchaseListener
    ) {
        LoggerImpl.iL("[HiveIAP] PlayStore purchaseSubscription: $param")
        LoggerImpl.iR("[HiveIAP] PlayStore purchaseSubscription")

        if (isPurchasing) {
            val message = "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Purchasing!"
            LoggerImpl.e(message)
            IapV4Impl.onPurchaseFinish(
                ResultAPI(
                    -3,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    message
                ), null, listener
            )
            return
        }
        if (isRestoring) {
            val message = "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Restoring!"
            LoggerImpl.e(message)
            IapV4Impl.onPurchaseFinish(
                ResultAPI(
                    -3,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    message
                ), null, listener
            )
            return
        }

        val scope = CoroutineScope(ioDispatcher)
        scope.launch(CoroutineExceptionHandler { _, throwable ->
            LoggerImpl.e("[HiveIAP] PlayStore purchaseSubscription exception: $throwable")
        }) {
            // Get iapPayload
            val iapPayload = param.iapPayload

            val inappSubscriptionProductInfo = getProductInfo(param.marketPid)
            val playStoreSubscriptionProduct = playStoreProducts[param.marketPid]
            val inappSubscriptionProductDetails = playStoreSubscriptionProduct?.productDetails
            // A blank offerToken takes the first offer. Otherwise it must be the token of one of
            // the product's offers.
            val inappOfferToken = if (param.offerToken.isNullOrBlank()) {
                inappSubscriptionProductDetails?.subscriptionOfferDetails?.firstOrNull()?.offerToken
            } else {
                inappSubscriptionProductDetails?.subscriptionOfferDetails?.find { it.offerToken == param.offerToken }?.offerToken
            }
            // A null product info, missing details or unmatched offer token all fail with the same
            // -1 code. For example, with offers A and B, a blank param token picks A, token B
            // picks B, and an unknown token C gives null and ends here.
            if (param.marketPid.isBlank()
                || inappSubscriptionProductInfo == null
                || inappSubscriptionProductDetails == null
                || inappOfferToken.isNullOrBlank()
            ) {
                val message =
                    "[HiveIAP] PlayStore purchaseSubscription error: need subscription product info for market pid"
                LoggerImpl.w("$message: ${param.marketPid}")
                // The failure is delivered on the main dispatcher, then return@launch ends the
                // coroutine with isPurchasing still untouched.
                withContext(mainDispatcher) {
                    IapV4Impl.onPurchaseFinish(
                        ResultAPI(
                            -1,
                            ResultAPI.Code.IAPV4EmptyParamMarketPID,
                            message
                        ), null, listener
                    )
                }
                return@launch
            }

            // A change from oldMarketPid needs the account's owned subscription of that pid, whose
            // token the new purchase replaces.
            val oldMarketPid = param.oldMarketPid
            var oldPurchase: Purchase? = null
            // Only a non-blank old pid that differs from the new one triggers a replacement;
            // giving the same pid as marketPid is handled as a plain purchase with no old
            // purchase.
            if (!oldMarketPid.isNullOrBlank() && oldMarketPid != param.marketPid) {
                oldPurchase = playStoreHelper.queryPurchasesAsync(BillingClient.ProductType.SUBS).second?.firstOrNull {
                    it.products.firstOrNull() == oldMarketPid &&
                        it.accountIdentifiers?.obfuscatedAccountId == HiveLifecycle.account.accountUuid
                }
                // Without an owned old subscription the call fails with the empty-subscription-pid
                // error rather than falling back to a plain purchase.
                if (oldPurchase == null) {
                    val message =
                        "[HiveIAP] PlayStore purchaseSubscription error: no owned subscription for old market pid"
                    LoggerImpl.w("$message: $oldMarketPid")
                    withContext(mainDispatcher) {
                        IapV4Impl.onPurchaseFinish(
                            ResultAPI(
                                ResultAPI.IAPV4Error.EMPTY_PARAM_SUBSCRIPTION_PID,
                                ResultAPI.Code.IAPV4EmptyParamSubscriptionPID,
                                message
                            ), null, listener
                        )
                    }
                    return@launch
                }
            }

            LoggerImpl.i("[HiveIAP] PlayStore purchaseSubscription: $oldMarketPid, ${param.marketPid}")
            // Raised just before the flow, so every failure path above leaves it clear;
            // finishPurchase lowers it when Play answers.
            isPurchasing = true

            // Launch the billing flow
            playStoreHelper.purchaseFlow(
                HiveActivity.recentActivity,
                inappSubscriptionProductDetails,
                inappOfferToken,
                oldPurchase,
                HiveLifecycle.account.accountUuid
            ) { billingResult, purchase ->
                finishPurchase(
                    playStoreSubscriptionProduct,
                    billingResult,
                    purchase,
                    iapPayload,
                    listener
                )
            }
        }
    }

    /**
     * Both restore entry points share internalRestore and differ only in the Play product type
     * they query.
     */
    @Synchronized
    override fun restore(listener: IAPV4RestoreListener) {
        internalRestore(BillingClient.ProductType.INAPP, listener)
    }

    @Synchronized
    override fun restoreSubscription(listener: IAPV4RestoreListener) {
        internalRestore(BillingClient.ProductType.SUBS, listener)
    }

    /**
     * The busy checks run before isRestoring is raised. The flag is lowered as soon as the
     * purchase query returns, before any receipts are built, or by the exception handler if the
     * coroutine throws.
     */
    private fun internalRestore(productType: String, listener: IAPV4RestoreListener) {
        LoggerImpl.i("[HiveIAP] PlayStore $productType restore")

        if (isPurchasing) {
            val message = "[HiveIAP] PlayStore $productType restore error: now Purchasing!"
            LoggerImpl.e(message)
            IapV4Impl.onRestoreFinish(
                ResultAPI(
                    -3,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] PlayStore restoreSubscription error: now Purchasing!"
                ), null, listener
            )
            return
        }
        if (isRestoring) {
            val message = "[HiveIAP] PlayStore $productType restore error: now Restoring!"
            LoggerImpl.e(message)
            IapV4Impl.onRestoreFinish(
                ResultAPI(
                    -3,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    "[HiveIAP] PlayStore restoreSubscription error: now Restoring!"
                ), null, listener
            )
            return
        }

        isRestoring = true

        val scope = CoroutineScope(ioDispatcher)
        scope.launch(CoroutineExceptionHandler { _, throwable ->
            isRestoring = false
            LoggerImpl.e("[HiveIAP] PlayStore $productType restore exception: $throwable")
        }) {
            // The query returns a pair of the BillingResult and a nullable purchase list, unpacked
            // here.
            playStoreHelper.queryPurchasesAsync(productType).let { (billingResult, purchases) ->
                // Only the paid purchases of this account are restored.
                val list = purchases?.filter {
                    it.purchaseState == Purchase.PurchaseState.PURCHASED &&
                        it.accountIdentifiers?.obfuscatedAccountId == HiveLifecycle.account.accountUuid
                }
                isRestoring = false

                // An OK response with no matching purchases is reported as NO_RESTORE_PRODUCT. An
                // OK response with a null list is not caught here; it reaches the OK branch and
                // reports success with an empty receipt list.
                if (list?.isEmpty() == true
                    && billingResult.responseCode == BillingClient.BillingResponseCode.OK
                ) {
                    val message = "[HiveIAP] not Restore Products"
                    LoggerImpl.w(message)
                    IapV4Impl.onRestoreFinish(
                        ResultAPI(
                            ResultAPI.IAPV4Error.NO_RESTORE_PRODUCT,
                            ResultAPI.Code.IAPV4RestoreFail,
                            message
                        ), null, listener
                    )
                } else {
                    // Every non-OK code ends as a restore failure: three codes get their own
                    // IAPV4Error value, and all others become FAIL_GET_ITEM_LIST.
                    when (billingResult.responseCode) {
                        BillingClient.BillingResponseCode.OK -> {
                            LoggerImpl.w("[HiveIAP] restore OK : ${list?.size} products")
                            val restoreList = ArrayList<IAPV4.IAPV4Receipt>()
                            list?.forEach { purchase ->
                                val productId: String = purchase.products[0]
                                LoggerImpl.i("[HiveIAP] PlayStore restore product: $productId")
                                // A purchase whose first product has no base-class product info is
                                // skipped without notice, so the receipt list can be shorter than
                                // the filtered purchases. Restored receipts carry no payload and
                                // pass true as the last flag.
                                getProductInfo(productId)?.also { productInfo ->
                                    restoreList.add(PlayStoreReceipt(productInfo, playStoreProducts[productId], purchase, null, true))
                                }
                            }
                            IapV4Impl.onRestoreFinish(
                                ResultAPI(
                                    0,
                                    ResultAPI.Code.Success,
                                    "[HiveIAP] restore ok"
                                ),
                                restoreList,
                                listener
                            )
                        }

                        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                            val message = "[HiveIAP] restore Failure : BILLING_UNAVAILABLE"
                            LoggerImpl.w(message)
                            IapV4Impl.onRestoreFinish(
                                ResultAPI(
                                    ResultAPI.IAPV4Error.BILLING_UNAVAILABLE,
                                    ResultAPI.Code.IAPV4RestoreFail,
                                    message
                                ), null, listener
                            )
                        }

                        BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                            val message = "[HiveIAP] restore Failure : FEATURE_NOT_SUPPORTED"
                            LoggerImpl.w(message)
                            IapV4Impl.onRestoreFinish(
                                ResultAPI(
                                    ResultAPI.IAPV4Error.FEATURE_NOT_SUPPORTED,
                                    ResultAPI.Code.IAPV4RestoreFail,
                                    message
                                ), null, listener
                            )
                        }

                        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                            val message = "[HiveIAP] restore Failure : ITEM_UNAVAILABLE"
                            LoggerImpl.w(message)
                            IapV4Impl.onRestoreFinish(
                                ResultAPI(
                                    ResultAPI.IAPV4Error.ITEM_UNAVAILABLE,
                                    ResultAPI.Code.IAPV4RestoreFail,
                                    message
                                ), null, listener
                            )
                        }

                        else -> {
                            val message = "[HiveIAP] restore Failure : Other billingResultCode"
                            LoggerImpl.w(message)
                            IapV4Impl.onRestoreFinish(
                                ResultAPI(
                                    ResultAPI.IAPV4Error.FAIL_GET_ITEM_LIST,
                                    ResultAPI.Code.IAPV4RestoreFail,
                                    message
                                ), null, listener
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the purchase of marketPid by asking Play rather than using a stored purchase, then
     * consumes or acknowledges it and reports through IapV4Impl.onTransactionFinish.
     */
    @Synchronized
    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] PlayStore transactionFinish : $marketPid")

        val scope = CoroutineScope(ioDispatcher)
        scope.launch(CoroutineExceptionHandler { _, throwable ->
            LoggerImpl.e("[HiveIAP] PlayStore transactionFinish exception: $throwable")
        }) {
            // A subscription is acknowledged; any other product is consumed, so that it can be
            // bought again.
            val isSubscription =
                playStoreProducts[marketPid]?.productDetails?.productType == BillingClient.ProductType.SUBS
            // A pid missing from playStoreProducts counts as in-app, so it is queried as INAPP and
            // later consumed.
            val (queryResult, list) = playStoreHelper.queryPurchasesAsync(
                if (isSubscription) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP
            )
            // A failed query stops here with the query-inventory code, before any consume or
            // acknowledge call is made.
            if (queryResult.responseCode != BillingClient.BillingResponseCode.OK) {
                IapV4Impl.onTransactionFinish(
                    ResultAPI(
                        ResultAPI.IAPV4Error.FAIL_QUERY_PURCHASE_HISTORY_ASYNC,
                        ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail,
                        "[HiveIAP] transaction finish failed: queryPurchase"
                    ), marketPid, null, listener
                )
                return@launch
            }

            // Only a paid purchase of this pid made by this account is finished.
            val owned = list?.firstOrNull { purchase ->
                purchase.products.any { it == marketPid } &&
                    purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                    purchase.accountIdentifiers?.obfuscatedAccountId == HiveLifecycle.account.accountUuid
            }
            // No owned purchase gives ITEM_NOT_OWNED. An already acknowledged subscription counts
            // as OK without another call. An unacknowledged subscription is acknowledged and an
            // in-app product is consumed, each by pid through the helper, and that call's response
            // code decides the outcome.
            val finishCode = when {
                owned == null -> BillingClient.BillingResponseCode.ITEM_NOT_OWNED
                isSubscription && owned.isAcknowledged -> BillingClient.BillingResponseCode.OK
                isSubscription -> playStoreHelper.awaitAcknowledgePurchase(marketPid).first.responseCode
                else -> playStoreHelper.awaitConsumePurchase(marketPid).first.responseCode
            }

            // Every non-OK outcome, including not owned, is reported as an acknowledge failure
            // with no receipt.
            if (owned == null || finishCode != BillingClient.BillingResponseCode.OK) {
                LoggerImpl.i("[HiveIAP] transactionFinish failure : $marketPid ($finishCode)")
                IapV4Impl.onTransactionFinish(
                    ResultAPI(
                        ResultAPI.IAPV4Error.FAIL_PRODUCT_ACKNOWLEDGE,
                        ResultAPI.Code.IAPV4ErrorProductAcknowledgeFail,
                        "[HiveIAP] Transaction of product failed to acknowledge"
                    ), marketPid, null, listener
                )
            } else {
                LoggerImpl.i("[HiveIAP] transactionFinish success : $marketPid")
                // The receipt goes with the post-purchase log of the finished transaction.
                val receipt = getProductInfo(marketPid)?.let {
                    // Built with no payload and false as the last flag; the receipt stays null
                    // when the base class has no product info for the pid, and success is still
                    // reported.
                    PlayStoreReceipt(it, playStoreProducts[marketPid], owned, null, false)
                }
                IapV4Impl.onTransactionFinish(
                    ResultAPI(
                        ResultAPI.IAPV4Error.SUCCESS,
                        ResultAPI.Code.IAPV4Success,
                        "[HiveIAP] Success product acknowledge"
                    ), marketPid, receipt, listener
                )
            }
        }
    }

    /**
     * Called from the helper's purchase callback for both purchase kinds. It turns Play's response
     * code and purchase state into a ResultAPI, builds a receipt only for a completed purchase,
     * and clears both busy flags before reporting.
     */
    private fun finishPurchase(
        playStoreProduct: PlayStoreProduct?,
        billingResult: BillingResult,
        purchase: Purchase?,
        iapPayload: String?,
        listener: IAPV4PurchaseListener
    ) {
        LoggerImpl.i("[HiveIAP] PlayStore finishPurchase: ${billingResult.responseCode} (${billingResult.debugMessage})")
        LoggerImpl.iL("\n    purchase: $purchase")

        // An OK response with a null purchase falls to the outer else branch and, matching neither
        // special code there, is reported as a -8 payment failure.
        val result = when {
            (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchase != null) -> {
                when (purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> {
                        val message = "[HiveIAP] PlayStore purchase successful"
                        LoggerImpl.d(message)
                        ResultAPI(0, ResultAPI.Code.Success, message)
                    }

                    // A pending purchase never gets a receipt, because the receipt below also
                    // requires the PURCHASED state.
                    Purchase.PurchaseState.PENDING -> {
                        val message = "[HiveIAP] PlayStore purchase PENDING"
                        LoggerImpl.d(message)
                        ResultAPI(12, ResultAPI.Code.IAPV4PlayStorePending, message)
                    }

                    else -> {
                        val message = "[HiveIAP] PlayStore purchase UNSPECIFIED_STATE"
                        LoggerImpl.w(message)
                        ResultAPI(-8, ResultAPI.Code.IAPV4FailPayment, message)
                    }
                }
            }

            else -> {
                when (billingResult.responseCode) {
                    // An already owned item tells the caller to restore instead of counting as a
                    // payment failure.
                    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                        val message =
                            "[HiveIAP] PlayStore purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED"
                        LoggerImpl.w(message)
                        ResultAPI(-10, ResultAPI.Code.IAPV4NeedRestore, message)
                    }

                    BillingClient.BillingResponseCode.USER_CANCELED -> {
                        // 유저가 구매창을 닫았다면 호출된다
                        val message = "[HiveIAP] PlayStore purchase user canceled"
                        LoggerImpl.w(message)
                        ResultAPI(-6, ResultAPI.Code.IAPV4CancelPayment, message)
                    }

                    else -> {
                        val message =
                            "[HiveIAP] PlayStore purchase failed: ${billingResult.responseCode}"
                        LoggerImpl.w(message)
                        ResultAPI(-8, ResultAPI.Code.IAPV4FailPayment, message)
                    }
                }
            }
        }

        // A receipt needs a success result, a purchase and the PURCHASED state. For example, a
        // PURCHASED purchase whose first product has no base-class product info still reports
        // success, but with a null receipt.
        val iapReceipt = if (result.isSuccess && purchase != null && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            val productId = purchase.products[0]
            getProductInfo(productId)?.run {
                PlayStoreReceipt(this, playStoreProduct, purchase, iapPayload, false)
            }
        } else {
            null
        }

        // Both flags are cleared before the listener runs, so the caller can start another
        // purchase or restore from inside the callback.
        isPurchasing = false
        isRestoring = false
        IapV4Impl.onPurchaseFinish(result, iapReceipt, listener)
    }

    /**
     * Forwards straight to the helper; no connection or busy check is made here.
     */
    override fun showInAppMessages(categoryId: Int, listener: ((Int) -> Unit)?) {
        LoggerImpl.i("[HiveIAP] PlayStore showInAppMessages($categoryId)")

        playStoreHelper.showInAppMessages(categoryId, listener)
    }
}
