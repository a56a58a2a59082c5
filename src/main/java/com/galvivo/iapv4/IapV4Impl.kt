/*
 * Acts as the entry point for in-app purchases. It asks the server for the list of markets, builds
 * one market module per entry, picks the active market and forwards purchase, restore, finish,
 * balance and promotion calls to that module after shared precondition checks. The shared state
 * sits in this object: `markets` maps each IAPV4Type value to a module, `selectedMarket` holds the
 * active type value or 0 for none, and `isInitialized` gates most calls, so marketConnect has to
 * come first. Most results reach listeners through posts to the main looper, and successful
 * receipts pass through purchase logging before or alongside that delivery. TransactionInfo keeps
 * unfinished transactions in a stored property so that a repeat purchase of the same product is
 * refused, and activity lifecycle events are passed on to every market module.
 */
package com.galvivo.iapv4

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import com.galvivo.Analytics.AnalyticsRevenue
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4BalanceInfoListener
import com.galvivo.IAPV4.IAPV4CheckPromotePurchaseListener
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4PurchaseParam
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4TransactionMultiFinishListener
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.HiveTime
import com.galvivo.core.Logger
import com.galvivo.core.put
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleName
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.HiveIapV4
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import java.io.Serializable
import java.text.NumberFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object IapV4Impl : HiveIapV4 {
    /**
     * Cleared when SDK setup is missing, when the market response fails or is empty, and in
     * onDestroy; this object never sets it to true. While it is false, checkParams and
     * showMarketSelection fail with NeedMarketConnect, and onStart, onResume and onPause skip
     * their work.
     */
    var isInitialized = false
    /**
     * Blocks a second marketConnect while the server request is in flight. It is set just before
     * the request and cleared at the very start of the response callback, on success and failure
     * alike.
     */
    private var isMarketConnecting = false
    /**
     * True between an onPause and the next onResume.
     */
    private var isPause = false
    /**
     * Set when the market selection UI is about to launch; while it is true, further
     * showMarketSelection calls fail with IAPV4InProgressMarketSelect. Nothing in this object
     * resets it, so the selection flow that receives the callback has to clear it, or the UI can
     * be opened only once.
     */
    var isShowPayment = false
    /**
     * IAPV4Type value of the active market, with 0 meaning none. Purchase, restore, finish and
     * balance APIs fail with NeedMarketConnect while it is 0, whereas the product info calls open
     * market selection instead.
     */
    var selectedMarket = 0

    /**
     * Keyed by IAPV4Type.value. init fills it with NotSupportMarket for every type, so a lookup
     * with any enum value returns a module. marketConnect replaces the entries for markets that
     * the server returned and for which a module library exists.
     */
    var markets = SparseArray<BaseMarketAPI>()
    /**
     * One-shot value: setPromotePurchaseMarketPid stores it, and checkPromotePurchase hands it out
     * once and then clears it.
     */
    private var promotePurchaseMarketPid: String? = null
    /**
     * Holds the reserved field of the market response. When it is non-blank, showMarketSelection
     * opens the selection UI even if a market is already selected; when it is null or blank, an
     * existing selection is reported straight away.
     */
    private var marketSelectUrl: String? = null

    /**
     * Runs once, on first access to the object, so the placeholder markets and both lifecycle
     * listeners are set up exactly once per process.
     */
    init {
        LoggerImpl.d("[HiveIAP] create HiveIAP")

        // init markets
        for (i in IAPV4.IAPV4Type.values()) {
            // Placeholder entries make markets[selectedMarket] non-null before any connect, so
            // later calls reach NotSupportMarket rather than failing on a missing entry.
            markets.put(i.value, NotSupportMarket)
        }

        // Each activity callback is passed to the method of the same name below, and that method
        // passes it on to the market modules.
        HiveActivity.registerHiveActivityLifecycleListeners(object : OnActivityLifecycle() {
            override fun onStart(activity: Activity) {
                this@IapV4Impl.onStart(activity)
            }

            override fun onResume(activity: Activity) {
                this@IapV4Impl.onResume(activity)
            }

            override fun onPause(activity: Activity) {
                this@IapV4Impl.onPause(activity)
            }

            override fun onDestroy(activity: Activity) {
                this@IapV4Impl.onDestroy(activity)
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                this@IapV4Impl.onActivityResult(activity, requestCode, resultCode, data)
            }
        })

        // On an SDK reset, the stored pending transactions and queued purchase logs are dropped.
        // After this, purchases that TransactionInfo.isContains would have refused with
        // NeedRestore go ahead again.
        HiveLifecycle.registerHiveLifecycleListeners(object : HiveLifecycle.HiveLifecycleListener {
            override fun onReset() {
                TransactionInfo.reset()
                IapV4LogSender.reset()
            }
        })
    }

    /**
     * Checks run in this order: SDK setup, then connection already in progress, then the server
     * market request. The response chooses selectedMarket, stores the selection URL and starts
     * connect on a module for each returned market. All outcomes of connect go through one shared
     * InnerMarketListener.
     */
    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        @Suppress("UNUSED_EXPRESSION")
        LoggerImpl.d("[HiveIAP] initialize")
        // Failures found in this method are posted through this handler, so the caller's listener
        // runs on the main thread even though the network callback may arrive on another thread.
        val mainHandler = Handler(Looper.getMainLooper())

        // check auth initialized
        if (!HiveLifecycle.isSdkSetup()) {
            isInitialized = false
            val error = ResultAPI(
                -7,
                ResultAPI.Code.IAPV4NotInitialize,
                "[HiveIAP] initialize : need auth initialize"
            )
            mainHandler.post {
                LoggerImpl.e("[HiveIAP] initialize : need auth initialize")
                listener.onIAPV4MarketInfo(error, null)
            }
            return
        }

        // check market initialize
        if (isMarketConnecting) {
            val error = ResultAPI(
                -3,
                ResultAPI.Code.IAPV4InProgressMarketConnect,
                "[HiveIAP] initialize : Already market connect in progress"
            )
            mainHandler.post {
                LoggerImpl.e("[HiveIAP] initialize : Already market connect in progress")
                listener.onIAPV4MarketInfo(error, null)
            }
            return
        }

        // Set before the request is issued; the callback clears it first thing, so a later
        // marketConnect can run even when this one fails.
        isMarketConnecting = true
        IapV4Network.market("all") { apiResult, marketApi, instance, reserved ->
            LoggerImpl.d("[HiveIAP] onRequestNetworkTaskListener REQUEST_MARKET")
            isMarketConnecting = false

            // A failed response or a null market list ends the attempt. The listener gets the
            // network result itself rather than a new error.
            if (!marketApi.response.isSuccess || instance == null) {
                isInitialized = false
                mainHandler.post {
                    LoggerImpl.w("[HiveIAP] onMarketListener: ResponseMarket instance error $apiResult")
                    listener.onIAPV4MarketInfo(apiResult, null)
                }
                return@market
            }

            // With exactly one market, that market is selected whatever the stored property says;
            // for example, a single returned market of type value 3 makes selectedMarket 3.
            if (instance.size == 1) {
                LoggerImpl.i("[HiveIAP] Market list length: 1")
                selectedMarket = instance[0].iapType.value
            } else {
                // With several markets, the choice comes from the "iapv4.selected_market"
                // property. A blank value or one that does not parse as an Int becomes 0, which
                // matches no market.
                val selectedMarketProperty: String? = Property.INSTANCE.getValue("iapv4.selected_market")
                var iapV4Selected = 0
                if (!selectedMarketProperty.isNullOrBlank()) {
                    iapV4Selected = try {
                        selectedMarketProperty.toInt()
                    } catch (e: Throwable) {
                        0
                    }
                }

                // selectedMarket ends as iapV4Selected if any returned market has that type value,
                // and 0 otherwise. For example, returned types 1 and 3 with the property "3" give
                // 3; the property "2" gives 0, and product info calls then open market selection.
                for (m in instance) {
                    if (m.iapType.value == iapV4Selected) {
                        selectedMarket = iapV4Selected
                        LoggerImpl.d("[HiveIAP] match with selected market property.")
                        break
                    } else {
                        selectedMarket = 0
                    }
                }
                if (selectedMarket == 0) {
                    LoggerImpl.d("[HiveIAP] mismatch between response market ids and selected market property.")
                }
            }
            LoggerImpl.i("[HiveIAP] selectedMarket: $selectedMarket")
            // Stored before the empty-list check below, so the URL is kept even when the attempt
            // then fails.
            marketSelectUrl = reserved
            LoggerImpl.d("[HiveIAP] marketSelectUrl: $marketSelectUrl")

            // One listener instance is shared by every connect call in the loop below and by the
            // missing-library reports, so it receives one callback per returned market.
            val marketListener = InnerMarketListener(listener, instance, mainHandler)

            // The selection logic above has already run at this point. An empty list leaves
            // selectedMarket unchanged but clears isInitialized.
            if (instance.isEmpty()) {
                isInitialized = false
                mainHandler.post {
                    val error = ResultAPI(
                        -8,
                        ResultAPI.Code.IAPV4FailMarketConnect,
                        "[HiveIAP] initialize : No response market data in IAP Server."
                    )
                    LoggerImpl.e("[HiveIAP] initialize : No response market data in IAP Server.")
                    listener.onIAPV4MarketInfo(error, null)
                }
                return@market
            }

            for (market in instance) {
                var marketInstance: BaseMarketAPI? = null
                LoggerImpl.dL("[HiveIAP] Market: $market")
                LoggerImpl.dR("[HiveIAP] Market: ${market.iapType}")

                // A ONESTORE entry with receipt level 4 uses the separate OneStoreV4 module; every
                // other entry is looked up by its own market type.
                if (market.iapType == IAPV4.IAPV4Type.ONESTORE &&
                        market.receiptLevel == 4) {
                    val baseMarketModule = IapV4Module.getMarket(HiveModuleName.iapV4_Market_OneStoreV4)
                    marketInstance = baseMarketModule?.getMarketModuleInstance()
                } else {
                    val baseMarketModule = IapV4Module.getMarket(market.iapType)
                    marketInstance = baseMarketModule?.getMarketModuleInstance()
                }

                // The module receives its IAPV4Market and replaces the placeholder entry before
                // connect starts, so callbacks from connect already find it in `markets`.
                if (marketInstance != null) {
                    marketInstance.market = market
                    markets.put(market.iapType.value, marketInstance)
                    marketInstance.marketConnect(marketListener)
                } else {
                    // no library for the market received from the server
                    LoggerImpl.e("[HiveIAP] initialize ${market.iapType.getDisplayName()} : no library corresponding to the market data received.")
                    // With no module library for this type, the entry stays NotSupportMarket. The
                    // shared listener still gets a CommonLibraryMissing result that names this
                    // single type, just as it would get the result of a real connect.
                    markets.put(market.iapType.value, NotSupportMarket)
                    val marketTypeData = ArrayList<IAPV4.IAPV4Type>().apply {
                        add(market.iapType)
                    }
                    val error = ResultAPI(
                        -13,
                        ResultAPI.Code.CommonLibraryMissing,
                        "[HiveIAP] ${market.iapType.getDisplayName()} library missing."
                    )
                    marketListener.onIAPV4MarketInfo(error, marketTypeData)
                }
            }
        }
    }

    /**
     * Checks and the module lookup run on an IO coroutine. Check failures and market selection are
     * posted back to the main thread through uiHandler; success callbacks come from the market
     * module.
     */
    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] getProductInfo")
        val uiHandler = Handler(Looper.getMainLooper())
        CoroutineScope(Dispatchers.IO).launch {
            fetchProductInfo(listener, uiHandler)
        }
    }

    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] getSubscriptionProductInfo")
        val uiHandler = Handler(Looper.getMainLooper())
        CoroutineScope(Dispatchers.IO).launch {
            fetchSubscriptionProductInfo(listener, uiHandler)
        }
    }

    /**
     * Checks the preconditions, lets the user pick a market when none is selected, then asks the
     * selected market; a failed check reaches the listener on [handler].
     */
    private fun fetchProductInfo(listener: IAPV4ProductInfoListener, handler: Handler) {
        val checkResult = checkParams("getProductInfo", listener)
        if (checkResult.isFailure) {
            handler.post { listener.onIAPV4ProductInfo(checkResult, null, 0) }
            return
        }
        if (selectedMarket == 0) {
            // Selection opens UI, so it has to start on the main thread. ProductInfoMarketListener
            // receives the selection result along with the handler and the original listener.
            handler.post { showMarketSelection(ProductInfoMarketListener(handler, listener)) }
        } else {
            // The selected module gets the caller's own listener and reports the product list to
            // it directly.
            markets[selectedMarket].getProductInfo(listener)
        }
    }

    /**
     * Works like fetchProductInfo but asks the module for subscription products, and wraps the
     * listener in SubscriptionProductInfoMarketListener when selection is needed.
     */
    private fun fetchSubscriptionProductInfo(listener: IAPV4ProductInfoListener, handler: Handler) {
        val checkResult = checkParams("getSubscriptionProductInfo", listener)
        if (checkResult.isFailure) {
            handler.post { listener.onIAPV4ProductInfo(checkResult, null, 0) }
            return
        }
        if (selectedMarket == 0) {
            handler.post { showMarketSelection(SubscriptionProductInfoMarketListener(handler, listener)) }
        } else {
            markets[selectedMarket].getSubscriptionProductInfo(listener)
        }
    }

    /**
     * Always answers IAPV4NotSupportedMarket, synchronously on the caller's thread, without
     * looking at marketPidList or the selected market.
     */
    override fun getMarketProductInfo(marketPidList: ArrayList<String>?, listener: IAPV4ProductInfoListener) {
        @Suppress("UNUSED_EXPRESSION")
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket getMarketProductInfo")

        listener.onIAPV4ProductInfo(
                ResultAPI(-2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"),
                null,
                0
        )
    }

    /**
     * Validation runs synchronously under the object lock in this order: common checks, blank pid,
     * no selected market, quantity, cached product, parameter JSON, pending transaction. Every
     * failure goes to onPurchaseFinish, which posts the listener to the main thread.
     */
    @Synchronized
    override fun purchase(marketPid: String, iapPayload: String?, quantity: Int, listener: IAPV4PurchaseListener) {
        LoggerImpl.dL("[HiveIAP] purchase marketPid: $marketPid, iapPayload: $iapPayload")
        LoggerImpl.dR("[HiveIAP] purchase marketPid: $marketPid")
        // check initialize
        val checkResult = checkParams("purchase", listener)
        if (checkResult.isFailure) {
            onPurchaseFinish(checkResult, null, listener)
            return
        }

        // check market PID
        if (marketPid.isBlank()) {
            val error = ResultAPI(
                    -1,
                    ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    "[HiveIAP] purchase need marketPid"
            )
            LoggerImpl.e("[HiveIAP] purchase marketPid is empty")
            onPurchaseFinish(error, null, listener)
            return
        }

        // check selected market
        if (selectedMarket == 0) {
            val error = ResultAPI(
                    -8,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] purchase need initialize, getProductInfo or showPayment API"
            )
            LoggerImpl.w("[HiveIAP] purchase no selected market")
            onPurchaseFinish(error, null, listener)
            return
        }

        // Quantity must be at least 1. Above 1, it is allowed only on HIVESTORE or for a void
        // purchase. For example, 0 fails everywhere; 3 fails on any other market for a plain
        // purchase; 3 passes on HIVESTORE; 3 through voidPurchase passes on any market.
        if (quantity <= 0 || (quantity != 1 && !(listener is InnerPurchaseListener && listener.isVoid) &&
                        selectedMarket != IAPV4.IAPV4Type.HIVESTORE.value)) {
            val message = "[HiveIAP] This market(${IAPV4.IAPV4Type.findDisplayName(selectedMarket)}) does not support multiple quantity($quantity) purchases."
            val error = ResultAPI(
                    -1,
                    ResultAPI.Code.IAPV4MarketNotSupportedAPI,
                    message
            )
            LoggerImpl.w(message)
            onPurchaseFinish(error, null, listener)
            return
        }

        // The product must already be in the module's cache from an earlier product info call; a
        // pid the module has not loaded gives IAPV4ProductNotExist.
        val productInfo = markets[selectedMarket].getProductInfo(marketPid)

        // check product info
        if (productInfo == null) {
            val message = "[HiveIAP] purchase check error: need product info for marketPid: $marketPid"
            val error = ResultAPI(
                    -1,
                    ResultAPI.Code.IAPV4ProductNotExist,
                    message
            )
            LoggerImpl.e(message)
            onPurchaseFinish(error, null, listener)
            return
        }

        // make param json
        val param: JSONObject = JSONObject()
        try {
            put(param, HiveKeys.KEY_market_pid, marketPid)
            put(param, HiveKeys.KEY_price, productInfo.price)
            put(param, HiveKeys.KEY_currency, productInfo.currency)
            put(param, HiveKeys.KEY_request_time_ms, HiveTime.hiveTimeTimestamp.time)
            put(param, HiveKeys.KEY_account_uuid, HiveLifecycle.account.accountUuid)
            put(param, HiveKeys.KEY_iap_payload, iapPayload)
            put(param, HiveKeys.KEY_quantity, quantity);
            val marketUserId = markets[selectedMarket].getMarketUserId()
            if (marketUserId != null) put(param, HiveKeys.KEY_userId, marketUserId)
        } catch (e: JSONException) {
            LoggerImpl.e("[HiveIAP] purchase marketPid error")
            val error = ResultAPI(
                    -1,
                    ResultAPI.Code.IAPV4PurchaseParamJsonException,
                    "[HiveIAP] purchase marketPid error: $marketPid"
            )
            onPurchaseFinish(error, null, listener)
            return
        }

        // check transactionInfo
        if (TransactionInfo.isContains(selectedMarket, marketPid)) {
            LoggerImpl.d("[HiveIAP] purchase transaction market id: ${IAPV4.IAPV4Type.findValue(selectedMarket)}")
            val error = ResultAPI(
                    -10,
                    ResultAPI.Code.IAPV4NeedRestore,
                    "[HiveIAP] purchase need restore, market id: ${IAPV4.IAPV4Type.findValue(selectedMarket)}"
            )
            onPurchaseFinish(error, null, listener)
            return
        }

        // purchase
        CoroutineScope(Dispatchers.IO).launch {
            purchase(param, marketPid, iapPayload, quantity, listener, productInfo)
        }
    }

    /**
     * Follows purchase step by step, minus the quantity check and the quantity key. Its log
     * messages and the tag given to checkParams say purchaseSubscriptionUpdate.
     */
    @Synchronized
    override fun purchaseSubscription(param: IAPV4PurchaseParam, listener: IAPV4PurchaseListener) {
        LoggerImpl.dL("[HiveIAP] purchaseSubscription: $param")
        LoggerImpl.dR("[HiveIAP] purchaseSubscription")

        val marketPid = param.marketPid

        // check initialize
        val checkResult = checkParams("purchaseSubscriptionUpdate", listener)
        if (checkResult.isFailure) {
            onPurchaseFinish(checkResult, null, listener)
            return
        }

        // check market PID
        if (marketPid.isBlank()) {
            val error = ResultAPI(
                -1,
                ResultAPI.Code.IAPV4EmptyParamMarketPID,
                "[HiveIAP] purchase need marketPid"
            )
            LoggerImpl.e("[HiveIAP] purchaseSubscriptionUpdate marketPid is empty")
            onPurchaseFinish(error, null, listener)
            return
        }

        // check selected market
        if (selectedMarket == 0) {
            val error = ResultAPI(
                -8,
                ResultAPI.Code.IAPV4NeedMarketConnect,
                "[HiveIAP] purchase need initialize, getProductInfo or showPayment API"
            )
            LoggerImpl.w("[HiveIAP] purchaseSubscriptionUpdate no selected market")
            onPurchaseFinish(error, null, listener)
            return
        }

        val productInfo = markets[selectedMarket].getProductInfo(marketPid)

        // check product info
        if (productInfo == null) {
            val error = ResultAPI(
                    -1,
                    ResultAPI.Code.IAPV4ProductNotExist,
                    "[HiveIAP] purchase check error: need product info for marketPid: $marketPid"
            )
            LoggerImpl.e("[HiveIAP] purchaseSubscriptionUpdate check error: need product info for marketPid: $marketPid")
            onPurchaseFinish(error, null, listener)
            return
        }

        // make param json
        val paramJson: JSONObject = JSONObject()
        try {
            put(paramJson, HiveKeys.KEY_market_pid, marketPid)
            put(paramJson, HiveKeys.KEY_price, productInfo.price)
            put(paramJson, HiveKeys.KEY_currency, productInfo.currency)
            put(paramJson, HiveKeys.KEY_request_time_ms, HiveTime.hiveTimeTimestamp.time)
            put(paramJson, HiveKeys.KEY_account_uuid, HiveLifecycle.account.accountUuid)
            put(paramJson, HiveKeys.KEY_iap_payload, param.iapPayload)
            val marketUserId = markets[selectedMarket].getMarketUserId()
            if (marketUserId != null) put(paramJson, HiveKeys.KEY_userId, marketUserId)
        } catch (e: JSONException) {
            LoggerImpl.e("[HiveIAP] purchaseSubscriptionUpdate marketPid error")
            val error = ResultAPI(
                    -1,
                    ResultAPI.Code.IAPV4PurchaseParamJsonException,
                    "[HiveIAP] purchase marketPid error: $marketPid"
            )
            onPurchaseFinish(error, null, listener)
            return
        }

        // check transactionInfo
        if (TransactionInfo.isContains(selectedMarket, marketPid)) {
            LoggerImpl.d("[HiveIAP] purchaseSubscriptionUpdate transaction market id: ${IAPV4.IAPV4Type.findValue(selectedMarket)}")
            val error = ResultAPI(
                -10,
                ResultAPI.Code.IAPV4NeedRestore,
                "[HiveIAP] purchase need restore, market id: ${IAPV4.IAPV4Type.findValue(selectedMarket)}"
            )
            onPurchaseFinish(error, null, listener)
            return
        }

        // purchase
        CoroutineScope(Dispatchers.IO).launch {
            purchaseSubscription(paramJson, param, listener, marketPid, productInfo)
        }
    }

    /**
     * Wraps the listener so the purchase path can tell that this call is a void purchase. The
     * wrapper carries the pid and refund index; the void flag lifts the quantity limit, and the
     * stored pid makes a failure send a PURCHASE_CANCELED revenue event in onPurchaseFinish.
     */
    @Synchronized
    override fun voidPurchase(marketPid: String, iapPayload: String?, quantity: Int, refundIndex: Int, listener: IAPV4PurchaseListener) {
        LoggerImpl.dL("[HiveIAP] voidPurchase marketPid: $marketPid, iapPayload: $iapPayload, refundIndex: $refundIndex")
        LoggerImpl.dR("[HiveIAP] voidPurchase marketPid: $marketPid, refundIndex: $refundIndex")
        val validationListener = InnerPurchaseListener(listener).also {
            it.marketPid = marketPid
            it.isVoid = true
            it.refundIndex = refundIndex
        }
        purchase(marketPid, iapPayload, quantity, validationListener)
    }

    /**
     * When the module has not loaded its consumable product list yet, it loads the list first, and
     * RestoreProductInfoListener holds the caller's listener for the restore that follows.
     * Otherwise restore goes straight to the module.
     */
    @Synchronized
    override fun restore(listener: IAPV4RestoreListener) {
        @Suppress("UNUSED_EXPRESSION")
        LoggerImpl.d("[HiveIAP] restore")
        // check initialize
        val checkResult = checkParams("restore", listener)
        if (checkResult.isFailure) {
            onRestoreFinish(checkResult, null, listener)
            return
        }

        // check selected market
        if (selectedMarket == 0) {
            val error = ResultAPI(
                    -8,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] restore need initialize, getProductInfo or showPayment API"
            )
            LoggerImpl.w("[HiveIAP] restore no selected market")
            onRestoreFinish(error, null, listener)
            return
        }

        // Restore relies on the module's product list, so a restore issued before any
        // getProductInfo call still runs after the implicit fetch.
        if (!markets[selectedMarket].isGetConsumableProductList) {
            LoggerImpl.w("[HiveIAP] restore product list is empty. try internal getProductInfo().")
            markets[selectedMarket].getProductInfo(RestoreProductInfoListener(listener))
        } else {
            markets[selectedMarket].restore(listener)
        }
    }

    /**
     * Works like restore but checks and loads the subscription product list, and ends in the
     * module's restoreSubscription.
     */
    @Synchronized
    override fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] restoreSubscription")
        // check initialize
        val checkResult = checkParams("restoreSubscription", listener)
        if (checkResult.isFailure) {
            onRestoreFinish(checkResult, null, listener)
            return
        }

        // check selected market
        if (selectedMarket == 0) {
            val error = ResultAPI(
                -8,
                ResultAPI.Code.IAPV4NeedMarketConnect,
                "[HiveIAP] restore need initialize, getProductInfo or showPayment API"
            )
            LoggerImpl.w("[HiveIAP] restoreSubscription no selected market")
            onRestoreFinish(error, null, listener)
            return
        }

        if (!markets[selectedMarket].isGetSubscriptionProductList) {
            LoggerImpl.w("[HiveIAP] restoreSubscription product list is empty. try internal getProductInfo().")
            markets[selectedMarket].getSubscriptionProductInfo(RestoreSubscriptionProductInfoListener(listener))
        } else {
            markets[selectedMarket].restoreSubscription(listener)
        }
    }

    /**
     * Marks the wrapper as void and then follows the ordinary restore path, including the implicit
     * product fetch.
     */
    @Synchronized
    override fun voidRestore(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] voidRestore")
        val validationListener = InnerRestoreListener(listener).also { it.isVoid = true }
        restore(validationListener)
    }

    /**
     * Unlike purchase, failures here call the listener synchronously on the caller's thread rather
     * than posting it. The pid is echoed back in every failure.
     */
    @Synchronized
    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] transactionFinish marketPid: $marketPid")
        // check initialize
        val checkResult = checkParams("transactionFinish", listener)
        if (checkResult.isFailure) {
            listener.onIAPV4TransactionFinish(checkResult, marketPid)
            return
        }

        // check market PID
        if (marketPid.isBlank()) {
            val error = ResultAPI(
                    -1,
                    ResultAPI.Code.IAPV4FinishMarketPidEmpty,
                    "[HiveIAP] transactionFinish need marketPid"
            )
            LoggerImpl.e("[HiveIAP] transactionFinish marketPid is empty")
            listener.onIAPV4TransactionFinish(error, marketPid)
            return
        }

        // check selected market
        if (selectedMarket == 0) {
            val error = ResultAPI(
                    -8,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] transactionFinish need initialize, productInfo or showPayment API"
            )
            LoggerImpl.w("[HiveIAP] transactionFinish no selected market")
            listener.onIAPV4TransactionFinish(error, marketPid)
            return
        }

        markets[selectedMarket].transactionFinish(marketPid, listener)
    }

    /**
     * Wraps the listener with the void flag and then follows the ordinary finish path.
     */
    @Synchronized
    override fun voidTransactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] voidTransactionFinish marketPid: $marketPid")
        val validationListener = InnerTransactionFinishListener(listener).also { it.isVoid = true }
        transactionFinish(marketPid, validationListener)
    }

    /**
     * The number of results the listener receives depends on the failure. A check failure repeats
     * the same result once per pid, while an empty list or a missing market gives a single result.
     */
    @Synchronized
    override fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4TransactionMultiFinishListener) {
        LoggerImpl.d("[HiveIAP] transactionMultiFinish")

        // check initialize
        val checkResult = checkParams("transactionMultiFinish", listener)
        if (checkResult.isFailure) {
            val results = ArrayList<ResultAPI>().apply {
                marketPidList.forEach {
                    add(checkResult)
                }
            }
            listener.onIAPV4TransactionMultiFinish(results, marketPidList)
            return
        }

        // check market PID
        if (marketPidList.isEmpty()) {
            val results = ArrayList<ResultAPI>().apply {
                add(ResultAPI(
                        -1,
                        ResultAPI.Code.IAPV4FinishMarketPidEmpty,
                        "[HiveIAP] transactionMultiFinish need marketPid"
                ))
            }
            LoggerImpl.e("[HiveIAP] transactionMultiFinish marketPid is empty")
            listener.onIAPV4TransactionMultiFinish(results, marketPidList)
            return
        }

        // check selected market
        if (selectedMarket == 0) {
            val results = ArrayList<ResultAPI>().apply {
                add(ResultAPI(
                        -8,
                        ResultAPI.Code.IAPV4NeedMarketConnect,
                        "[HiveIAP] transactionMultiFinish need initialize, productInfo or showPayment API"
                ))
            }
            LoggerImpl.w("[HiveIAP] transactionMultiFinish no selected market")
            listener.onIAPV4TransactionMultiFinish(results, marketPidList)
            return
        }

        // The block passed after the 30000 ms argument answers with one IAPV4ResponseError per
        // pid, so that answer has one result for each entry of marketPidList.
        Android.executeAsync(IapV4ImplTransactionMultiFinish1(marketPidList, listener), 30000L) {
            val resultList = ArrayList<ResultAPI>()
            marketPidList.forEach { _ ->
                resultList.add(ResultAPI(-4, ResultAPI.Code.IAPV4ResponseError))
            }
            listener.onIAPV4TransactionMultiFinish(resultList, marketPidList)
        }
    }

    /**
     * The decisions run in order: not initialized fails; a selected market with no selection URL
     * succeeds at once with that market; a blank URL fails; a selection already shown fails;
     * otherwise the UI opens. For example, selectedMarket 2 with a null URL answers success with
     * the type of value 2, and selectedMarket 0 with a null URL answers IAPV4EmptyMarketURL.
     */
    override fun showMarketSelection(listener: IAPV4MarketInfoListener) {
        LoggerImpl.d("[HiveIAP] showMarketSelection")

        // The URL is copied to a local once, so the null and blank checks and the UI launch all
        // use the same value.
        val marketSelectUrlTemp = marketSelectUrl
        if (!isInitialized) {
            val error = ResultAPI(
                -8,
                ResultAPI.Code.IAPV4NeedMarketConnect,
                "[HiveIAP] showMarketSelection need initialize"
            )
            LoggerImpl.e("[HiveIAP] showMarketSelection need initialize")
            listener.onIAPV4MarketInfo(error, null)
            return
        }

        if(selectedMarket != 0 && (marketSelectUrlTemp == null || marketSelectUrlTemp.isBlank())) {
            LoggerImpl.i("[HiveIAP] showMarketSelection auto selected: $selectedMarket")
            val list = ArrayList<IAPV4.IAPV4Type>().apply {
                add(IAPV4.IAPV4Type.findValue(selectedMarket))
            }
            listener.onIAPV4MarketInfo(ResultAPI(0, ResultAPI.Code.Success, "success"), list)
            return
        }

        marketSelectUrlTemp?.also {
            if (it.isBlank()) {
                val error = ResultAPI(
                    -8,
                    ResultAPI.Code.IAPV4EmptyMarketURL,
                    "Market selection URL is empty or null"
                )
                listener.onIAPV4MarketInfo(error, null)
                return
            }

            // block duplicate item.
            if (isShowPayment) {
                val error = ResultAPI(
                    -3,
                    ResultAPI.Code.IAPV4InProgressMarketSelect,
                    "ShowPayment is already in progress"
                )
                listener.onIAPV4MarketInfo(error, null)
                return
            }
            // Set before the UI is posted, so a second call in the meantime is refused by the
            // check above.
            isShowPayment = true
            val gameLanguage: String? = Configuration.gameLanguage
            val deviceLanguage: String? = Android.language

            val jsonObject = JSONObject()
            try {
                // Missing or blank game or device languages are sent as empty strings rather than
                // left out, so both keys are always in the parameter JSON.
                put(jsonObject, HiveKeys.KEY_game_language, if (gameLanguage.isNullOrBlank()) "" else gameLanguage)
                put(jsonObject, HiveKeys.KEY_language, if (deviceLanguage.isNullOrBlank()) "" else deviceLanguage)
            } catch (e: JSONException) {
                LoggerImpl.w("[HiveIAP] showPayment create param failed, json exception. : $e")
            }

            val paramData = jsonObject.toString()
            val uiHandler = Handler(Looper.getMainLooper())
            // The launch runs on the main thread from HiveActivity.recentActivity. The callback
            // object receives the URL, the language JSON string, the handler and the caller's
            // listener.
            uiHandler.post {
                val data = Intent().apply {
                    putExtra("hive_ui_clear_background", true)
                }
                HiveUiActivity.launch(HiveActivity.recentActivity, data, IapV4ImplShowMarketSelection31(it, paramData, uiHandler, listener))
            }
        } ?: run {
            val error = ResultAPI(
                    -8,
                    ResultAPI.Code.IAPV4EmptyMarketURL,
                    "Market selection URL is empty or null"
            )
            listener.onIAPV4MarketInfo(error, null)
        }
    }

    /**
     * A failure reports a balance of 0 synchronously; otherwise the selected module answers.
     */
    override fun getBalanceInfo(listener: IAPV4BalanceInfoListener) {
        LoggerImpl.d("[HiveIAP] getBalanceInfo")
        // check initialize
        val checkResult = checkParams("balance", listener)
        if (checkResult.isFailure) {
            listener.onIAPV4Balance(checkResult, 0)
            return
        }

        // check selected market
        if (selectedMarket == 0) {
            val error = ResultAPI(
                    -8,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] getBalanceInfo need initialize, getProductInfo or showPayment API"
            )
            LoggerImpl.w("[HiveIAP] balance no selected market")
            listener.onIAPV4Balance(error, 0)
            return
        }

        markets[selectedMarket].getBalanceInfo(listener)
    }

    /**
     * Uses the same checks and the same failure shape as getBalanceInfo, then hands over to the
     * module's showCharge.
     */
    override fun showCharge(listener: IAPV4BalanceInfoListener) {
        LoggerImpl.d("[HiveIAP] showCharge")
        // check initialize
        val checkResult = checkParams("showCharge", listener)
        if (checkResult.isFailure) {
            listener.onIAPV4Balance(checkResult, 0)
            return
        }

        // check selected market
        if (selectedMarket == 0) {
            val error = ResultAPI(
                    -8,
                    ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] showCharge need initialize, getProductInfo or showPayment API"
            )
            LoggerImpl.w("[HiveIAP] showCharge no selected market")
            listener.onIAPV4Balance(error, 0)
            return
        }

        markets[selectedMarket].showCharge(listener)
    }

    /**
     * The stored pid is handed out once: after a successful answer it is cleared, so a second call
     * answers IAPV4PromoteMarketPidEmpty until setPromotePurchaseMarketPid runs again.
     */
    override fun checkPromotePurchase(listener: IAPV4CheckPromotePurchaseListener) {
        LoggerImpl.d("[HiveIAP] checkPromotePurchase")
        // check initialize
        val checkResult = checkParams("checkPromotePurchase", listener)
        if (checkResult.isFailure) {
            listener.onIAPV4CheckPromotePurchase(checkResult, null)
            return
        }

        // check selected market
        if (selectedMarket == 0) {
            val error = ResultAPI(
                -8,
                ResultAPI.Code.IAPV4NeedMarketConnect,
                "[HiveIAP] purchase need initialize, getProductInfo or showPayment API"
            )
            LoggerImpl.w("[HiveIAP] purchase no selected market")
            listener.onIAPV4CheckPromotePurchase(error, null)
            return
        }

        if(promotePurchaseMarketPid.isNullOrBlank()) {
            val error = ResultAPI(
                10,
                ResultAPI.Code.IAPV4PromoteMarketPidEmpty,
                "[HIVEIAP] Promote purchase MarketPid is empty or null"
            )
            listener.onIAPV4CheckPromotePurchase(error, null)
            return
        }

        // A default ResultAPI stands for success here, and the pid is read before it is cleared on
        // the next line.
        listener.onIAPV4CheckPromotePurchase(ResultAPI(), promotePurchaseMarketPid)
        this.promotePurchaseMarketPid = null
    }

    override fun setPromotePurchaseMarketPid(marketPID: String) {
        LoggerImpl.w("[HiveIAP] SetPromotePurchaseMarketpid : $marketPID")
        promotePurchaseMarketPid = marketPID
    }

    /**
     * Builds the revenue record from the receipt's product; it returns null while no market is
     * selected.
     */
    internal fun createAnalyticsRevenue(iapv4Receipt: IAPV4Receipt): AnalyticsRevenue? {
        if (selectedMarket == 0) {
            LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog no selected market")
            return null
        }

        val revenue = AnalyticsRevenue()
        // The price is converted to micros and rounded to the nearest micro; for example 1.99
        // becomes 1990000.
        revenue.amountMicros = (iapv4Receipt.product.price * 1000000).roundToLong()
        revenue.currency = iapv4Receipt.product.currency
        revenue.description = iapv4Receipt.product.description
        // NumberFormat uses the device's default locale; for example, a price of 1234.5 formats as
        // "1,234.5" in a US English locale, giving a formattedString of "USD 1,234.5".
        revenue.price = NumberFormat.getInstance().format(iapv4Receipt.product.price)
        revenue.formattedString = String.format("%s %s", revenue.currency, revenue.price)
        revenue.itemCount = iapv4Receipt.quantity
        revenue.pid = iapv4Receipt.product.marketPid
        revenue.title = iapv4Receipt.product.title
        revenue.refId = iapv4Receipt.uniqueId
        revenue.productType = iapv4Receipt.product.productType

        return revenue
    }

    /**
     * Hands the receipts to the package-level sendPurchaseLog on an IO coroutine. The optional
     * callback receives the receipt list that the logging step returns.
     */
    private fun sendPurchaseLog(isRestore: Boolean, api: IapV4Network.REQUEST_NETWORK_API, iapv4Receipts: Array<IAPV4Receipt>,
                                callback: ((ArrayList<IAPV4Receipt>) -> Unit)? = null) {
        LoggerImpl.d("[HiveIAP] sendPurchaseLog")
        CoroutineScope(Dispatchers.IO).launch {
            com.galvivo.iapv4.sendPurchaseLog(iapv4Receipts, api, isRestore, callback)
        }
    }

    /**
     * On success with a receipt, the listener is posted only after the purchase log call has run
     * its callback, so delivery waits for logging. Any other outcome, including success without a
     * receipt, posts the listener at once.
     */
    fun onPurchaseFinish(result: ResultAPI, iapv4Receipt: IAPV4Receipt?, listener: IAPV4PurchaseListener?) {
        LoggerImpl.dL("[HiveIAP] onPurchaseFinish \nResultAPI: $result\nIAPV4Receipt: $iapv4Receipt")
        LoggerImpl.dR("[HiveIAP] onPurchaseFinish \nResultAPI: $result\nIAPV4Receipt: ")

        if (result.isSuccess && iapv4Receipt != null) {
            sendPurchaseLog(false, IapV4Network.REQUEST_NETWORK_API.REQUEST_PURCHASE, arrayOf(iapv4Receipt)) {
                val uiHandler = Handler(Looper.getMainLooper())
                uiHandler.post {
                    listener?.onIAPV4Purchase(result, iapv4Receipt)
                }
            }
        } else {
            val uiHandler = Handler(Looper.getMainLooper())
            uiHandler.post {
                listener?.onIAPV4Purchase(result, iapv4Receipt)
            }
            // Only wrapped listeners with a pid, as set by voidPurchase, get here. The cancel
            // event is built from the cached product, and any exception from the lookup or the
            // analytics call is logged and swallowed, so listener delivery is never affected.
            if (listener != null && listener is InnerPurchaseListener && listener.marketPid.isNotEmpty()) {
                try {
                    val productInfo = markets[selectedMarket].getProductInfo(listener.marketPid)
                    productInfo?.also { pInfo ->
                        val revenue = AnalyticsRevenue()
                        revenue.productType = pInfo.productType
                        revenue.pid = pInfo.marketPid
                        revenue.title = pInfo.title
                        revenue.currency = pInfo.currency
                        revenue.price = NumberFormat.getInstance().format(pInfo.price)

                        AnalyticsImpl.sendStandardRevenueEvent(AnalyticsProviderAdapter.StandardEventType.PURCHASE_CANCELED, revenue)
                    }
                } catch (e: Throwable) {
                    LoggerImpl.d("[HiveIAP] onPurchaseFinish sendStandardRevenueEvent exception : $e")
                }
            }
        }
    }

    /**
     * On success, the listener receives the list passed back by the logging callback rather than
     * iapv4ReceiptList itself; failures post the original list, which may be null.
     */
    fun onRestoreFinish(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4Receipt>?, listener: IAPV4RestoreListener?) {
        LoggerImpl.d("[HiveIAP] onRestoreFinish: $result")

        if (result.isSuccess && iapv4ReceiptList != null) {
            sendPurchaseLog(true, IapV4Network.REQUEST_NETWORK_API.REQUEST_PURCHASE, iapv4ReceiptList.toTypedArray()) {
                val uiHandler = Handler(Looper.getMainLooper())
                uiHandler.post {
                    listener?.onIAPV4Restore(result, it)
                }
            }
        } else {
            val uiHandler = Handler(Looper.getMainLooper())
            uiHandler.post {
                listener?.onIAPV4Restore(result, iapv4ReceiptList)
            }
        }
    }

    /**
     * Logging of a successful finish is started without waiting for it, and the listener is posted
     * regardless of the log outcome.
     */
    fun onTransactionFinish(result: ResultAPI, marketPid: String, iapv4Receipt: IAPV4Receipt?, listener: IAPV4TransactionFinishListener?) {
        LoggerImpl.d("[HiveIAP] onTransactionFinish : $result\nmarketPid : $marketPid\niapv4Receipt : $iapv4Receipt")

        if (result.isSuccess && iapv4Receipt != null) {
            sendPurchaseLog(false, IapV4Network.REQUEST_NETWORK_API.REQUEST_POST_PURCHASE, arrayOf(iapv4Receipt))
        }

        val uiHandler = Handler(Looper.getMainLooper())
        uiHandler.post {
            listener?.onIAPV4TransactionFinish(result, marketPid)
        }
    }

    /**
     * Entries are matched by index up to resultList.size. An index missing from the pid or receipt
     * list throws inside the loop, is logged and skips only that entry. Each success with a
     * receipt is logged on its own, and the listener then gets the original lists once.
     */
    fun onTransactionMultiFinish(resultList: ArrayList<ResultAPI>, marketPidList: ArrayList<String>, iapv4ReceiptList: ArrayList<IAPV4Receipt?>,
                                 listener: IAPV4TransactionMultiFinishListener?) {
        LoggerImpl.d("[HiveIAP] onTransactionMultiFinish")

        val size = resultList.size

        for (i in 0 until size) {
            try {
                val result = resultList[i]
                val marketPid = marketPidList[i]
                val iapv4Receipt = iapv4ReceiptList[i]

                LoggerImpl.dL("[HiveIAP] onTransactionMultiFinish [$i] : \nresult : $result\nmarketPid : $marketPid\niapv4Receipt : $iapv4Receipt")
                LoggerImpl.dR("\n[HiveIAP] onTransactionMultiFinish [$i] : \nresult : $result\nmarketPid : $marketPid")
                if (result.isSuccess && iapv4Receipt != null) {
                    sendPurchaseLog(false, IapV4Network.REQUEST_NETWORK_API.REQUEST_POST_PURCHASE, arrayOf(iapv4Receipt))
                }
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] onTransactionMultiFinish exception : $e")
                e.printStackTrace()
            }
        }

        val uiHandler = Handler(Looper.getMainLooper())
        uiHandler.post {
            listener?.onIAPV4TransactionMultiFinish(resultList, marketPidList)
        }
    }

    /**
     * Each time an activity starts after initialization, the queued IAP logs are sent.
     */
    fun onStart(activity: Activity) {
        if (isInitialized) {
            // send logs to server.
            IapV4LogSender.doWork()
        }
    }

    /**
     * Every entry in `markets`, including NotSupportMarket placeholders, receives the resume.
     */
    fun onResume(activity: Activity) {
        isPause = false
        if (isInitialized) {
            LoggerImpl.d("[HiveIAP] resume")
            var market: BaseMarketAPI?
            val size = markets.size()
            for (i in 0 until size) {
                market = markets.valueAt(i)
                market?.onResume(activity)
            }
        }
    }

    /**
     * Mirrors onResume: the pause flag is set whatever the state, but modules are told only after
     * initialization.
     */
    fun onPause(activity: Activity) {
        isPause = true
        if (isInitialized) {
            LoggerImpl.d("[HiveIAP] pause")
            var market: BaseMarketAPI?
            val size = markets.size()
            for (i in 0 until size) {
                market = markets.valueAt(i)
                market?.onPause(activity)
            }
        }
    }

    /**
     * Runs whether or not the object was initialized. Afterwards selectedMarket is 0 and
     * isInitialized is false, so marketConnect has to succeed again before the other APIs work.
     */
    fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] destroy")
        var market: BaseMarketAPI?
        val size = markets.size()
        for (i in 0 until size) {
            market = markets.valueAt(i)
            market?.onDestroy(activity)
        }
        selectedMarket = 0
        isInitialized = false
    }

    /**
     * Forwarded to every module whatever the state; each module decides from requestCode whether
     * the result belongs to it.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.d("[HiveIAP] onActivityResult")
        var market: BaseMarketAPI?
        val size = markets.size()
        for (i in 0 until size) {
            market = markets.valueAt(i)
            market?.onActivityResult(activity, requestCode, resultCode, data)
        }
    }

    /**
     * Returns the account UUID unchanged; the value appears in full only in the dL log line.
     */
    private fun getObfuscatedAccountId(account: HiveLifecycle.HiveAccount): String? {
        val accountUuid = account.accountUuid
        LoggerImpl.dL("[HiveIAP] getObfuscatedAccountId: $accountUuid")
        LoggerImpl.dR("[HiveIAP] getObfuscatedAccountId")
        return accountUuid
    }

    /**
     * Maps the stored value back to its enum, including the value 0 when no market is selected.
     */
    override fun getSelectedMarket() = IAPV4.IAPV4Type.findValue(selectedMarket)

    override fun getAccountUuid(): String? {
        return getObfuscatedAccountId(HiveLifecycle.account)
    }

    /**
     * Runs only when Google Play is the selected market and its module is present; otherwise the
     * listener gets -98.
     */
    override fun showInAppMessages(categoryId: Int, listener: ((Int) -> Unit)?) {
        LoggerImpl.d("[HiveIAP] showInAppMessages")

        val baseMarket = IapV4Module.getMarket(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE)
        val googleMarket: BaseMarketAPI? = baseMarket?.getMarketModuleInstance()

        if (selectedMarket == IAPV4.IAPV4Type.GOOGLE_PLAYSTORE.value && googleMarket != null) {
            googleMarket.showInAppMessages(categoryId, listener)
        } else {
            LoggerImpl.w("[HiveIAP] showInAppMessages - no selected PlayStore")
            listener?.invoke(-98)
        }
    }

    /**
     * Always returns "not imported", whatever the type and sdkType passed in.
     */
    override fun getMarketSDKVersion(type: IAPV4.IAPV4Type, sdkType: String?): String? {
        return "not imported"
    }

    /**
     * Checks the preconditions shared by the IAP APIs: SDK setup, market connection,
     * sign-in and the state of the selected market.
     */
    private fun checkParams(tag: String, listener: Any?): ResultAPI {
        LoggerImpl.d("[HiveIAP] checkParams: $tag")
        var fail: ResultAPI
        // check auth initialize
        if (!HiveLifecycle.isSdkSetup()) {
            val errMsg = "[HiveIAP] $tag need auth initialize"
            fail = ResultAPI(-7, ResultAPI.Code.IAPV4NotInitialize, errMsg)
            LoggerImpl.e(errMsg)
            return fail
        }

        // check market initialize
        if (!isInitialized) {
            val errMsg = "[HiveIAP] $tag need market initialize"
            fail = ResultAPI(-8, ResultAPI.Code.IAPV4NeedMarketConnect, errMsg)
            LoggerImpl.e(errMsg)
            return fail
        }

        // Either a vid or a uid is enough to count as signed in; only an account missing both
        // fails.
        val account = HiveLifecycle.account
        if (account.vid.isNullOrBlank() && account.uid.isNullOrBlank()) {
            val errMsg = "[HiveIAP] $tag need login"
            fail = ResultAPI(-9, ResultAPI.Code.IAPV4NeedSignIn, errMsg)
            Logger.e(errMsg)
            return fail
        }

        // marketType check for supported API
        if (selectedMarket != 0) {
            val market = markets[selectedMarket]
            if (market == null || !market.isInitialized) {
                val errMsg = "[HiveIAP] $tag need market initialize"
                fail = ResultAPI(-8, ResultAPI.Code.IAPV4NeedMarketConnect, errMsg)
                LoggerImpl.e(errMsg)
                return fail
            }
        }
        // 성공시
        return ResultAPI(0, ResultAPI.Code.Success, "[HiveIAP] success")
    }

    override fun getVersionInfo(): Map<String, String> {
        return mutableMapOf(ModuleCheckName.hive_Iapv4 to "25.8.0")
    }

    /**
     * Passes the result through unchanged; the isVoid flag marks restores started by voidRestore
     * for code that inspects the listener's type.
     */
    class InnerRestoreListener(val listener: IAPV4RestoreListener) : IAPV4RestoreListener {
        var isVoid = false
        override fun onIAPV4Restore(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4Receipt>?) {
            listener.onIAPV4Restore(result, iapv4ReceiptList)
        }
    }

    /**
     * Passes results through unchanged. marketPid stays empty for ordinary purchases, which keeps
     * onPurchaseFinish from sending a cancel event for them.
     */
    class InnerPurchaseListener(val listener: IAPV4PurchaseListener) : IAPV4PurchaseListener {
        var marketPid = ""
        var isVoid = false
        var refundIndex = 0
        override fun onIAPV4Purchase(result: ResultAPI, iapv4Receipt: IAPV4Receipt?) {
            listener.onIAPV4Purchase(result, iapv4Receipt)
        }
    }

    /**
     * Passes results through unchanged, carrying the isVoid flag set by voidTransactionFinish.
     */
    class InnerTransactionFinishListener(val listener: IAPV4TransactionFinishListener) : IAPV4TransactionFinishListener {
        var isVoid = false
        override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) {
            listener.onIAPV4TransactionFinish(result, marketPid)
        }
    }


    /**
     * Parses one market entry from the server. Construction throws JSONException on blank input,
     * on a missing or non-integer market_id, and when both pid lists are empty; receipt_level
     * defaults to 0. For example, a market_id with market_pid_list ["a"] and no subscription list
     * gives one pid and an empty subscription list.
     */
    class IAPV4Market(jsonMarketInfo: String) {
        var iapType: IAPV4.IAPV4Type
        var marketAppId: String
        var marketPidList: ArrayList<String>
        var marketSubscriptionPidList = ArrayList<String>()
        var originalJson = jsonMarketInfo
        /**
         * Not read from the JSON; it stays empty unless code outside this class assigns it.
         */
        var licenseKey: String = ""
        var receiptLevel: Int = 0

        init {
            if (jsonMarketInfo.isBlank()) {
                throw JSONException("jsonMarketInfo is null")
            }
            val jsonObject = JSONObject(originalJson)
            val marketId = jsonObject.getInt("market_id")
            iapType = IAPV4.IAPV4Type.findValue(marketId)
            marketAppId = jsonObject.optString("market_app_id")
            receiptLevel = jsonObject.optInt("receipt_level", 0)
            marketPidList = createMarketPidList(jsonObject.optJSONArray("market_pid_list"))
            marketSubscriptionPidList = createMarketPidList(jsonObject.optJSONArray("market_subs_pid_list"))
            if (marketPidList.isEmpty() && marketSubscriptionPidList.isEmpty()) {
                throw JSONException("Invalid market pid list")
            }
        }

        /**
         * A missing array gives an empty list, so either pid list can be left out as long as the
         * other one has entries.
         */
        private fun createMarketPidList(array: JSONArray?): ArrayList<String> {
            array ?: return ArrayList<String>()
            val size = array.length()
            val list = ArrayList<String>(size)
            for (i in 0 until size) {
                list.add(array.getString(i))
            }
            return list
        }

        /**
         * Builds a fresh object for logging; a JSONException is ignored, which leaves out the keys
         * from that point on.
         */
        fun toJson(): JSONObject {
            val jsonObject = JSONObject()
            try {
                jsonObject.put("marketId", iapType)
                jsonObject.put("marketAppId", marketAppId)
                jsonObject.put("marketPidList", marketPidList)
                jsonObject.put("marketSubscriptionPidList", marketSubscriptionPidList)
                jsonObject.put("originalJson", originalJson)
                jsonObject.put("licenseKey", licenseKey)
                jsonObject.put("receiptLevel", receiptLevel)
            } catch (e: JSONException) {
                // ignored
            }
            return jsonObject
        }

        override fun toString(): String {
            val buffer = StringBuffer("IAPMarket ")
            buffer.append(toJson().toString()).append("\n")
            return buffer.toString()
        }
    }

    /**
     * Keeps a process-wide list of unfinished transactions in the
     * "iapv4.purchase_transaction_info" property. Every access reloads from storage when the list
     * in memory is empty, and every change saves and writes the properties. Entries are matched by
     * market id and pid only.
     */
    class TransactionInfo : DataModel() {
        companion object {
            /**
             * load() also assigns transactions itself, so after class setup both refer to the same
             * list.
             */
            private var transactions = load()
            fun get(): ArrayList<Transaction> {
                if (transactions.isEmpty()) {
                    load()
                }
                return transactions
            }
            fun get(marketId: Int, marketPid: String): Transaction? {
                val checker = Transaction(marketId, marketPid)
                if (transactions.isEmpty()) {
                    load()
                }
                val index = transactions.indexOf(checker)
                return if (index < 0) {
                    null
                } else {
                    transactions[index]
                }
            }
            /**
             * Duplicates are not checked, so two adds with the same key give two entries; remove
             * then deletes only the first of them.
             */
            fun add(transaction: Transaction) {
                if (transactions.isEmpty()) {
                    load()
                }
                transactions.add(transaction)
                save()
            }
            fun isContains(marketId: Int, marketPid: String): Boolean {
                val checker = Transaction(marketId, marketPid)
                if (transactions.isEmpty()) {
                    load()
                }
                return transactions.contains(checker)
            }
            fun remove(transaction: Transaction) {
                if (transactions.isEmpty()) {
                    load()
                }
                if (transactions.remove(transaction)) {
                    save()
                }
            }
            fun remove(marketId: Int, marketPid: String) {
                val checker = Transaction(marketId, marketPid)
                if (transactions.isEmpty()) {
                    load()
                }
                if (transactions.remove(checker)) {
                    save()
                }
            }
            /**
             * Replaces the list and saves it. If the empty list serializes to null or blank, save
             * leaves the old stored value in place.
             */
            fun reset() {
                transactions.clear()
                transactions = ArrayList()
                save()
            }
            /**
             * Writes only when serialization yields a non-blank string, and returns that string or
             * null.
             */
            private fun save(): String? {
                val list = Android.serialize(transactions)
                if (!list.isNullOrBlank()) {
                    Property.INSTANCE.setValue("iapv4.purchase_transaction_info", list)
                    Property.INSTANCE.writeProperties()
                }
                return list
            }
            /**
             * A missing or blank property gives an empty list. Data that cannot be deserialized is
             * logged and also replaced by an empty list, so that data is dropped rather than
             * raising an error.
             */
            private fun load(): ArrayList<Transaction> {
                val json = Property.INSTANCE.getValue("iapv4.purchase_transaction_info")
                if (json.isNullOrBlank()) {
                    transactions = ArrayList()
                } else {
                    try {
                        transactions = Android.deserialize(json) as ArrayList<Transaction>
                    } catch (e: Exception) {
                        LoggerImpl.w("[HiveIAP] Transaction load failed. $e")
                        transactions = ArrayList()
                    }
                }
                return transactions
            }
        }

        /**
         * Stored through Java serialization. Changing the fixed serialVersionUID would make lists
         * saved earlier fail to deserialize, and load() would then start from an empty list.
         */
        class Transaction(var marketId: Int, var marketPid: String): DataModel(), Serializable {
            companion object {
                private const val serialVersionUID = 324897349L
            }
            var serverId: String? = null
            var iapPayload: String? = null
            var purchaseVid: String? = null
            var receipt: String? = null
            var signature: String? = null
            /**
             * Only marketId and marketPid count, so a checker built from those two finds a stored
             * entry whatever its receipt, signature or payload.
             */
            override fun equals(other: Any?): Boolean {
                return if (other is Transaction) {
                    this.marketId == other.marketId && this.marketPid == other.marketPid
                } else false
            }
            override fun toString(): String {
                val s = StringBuilder().appendLine()
                s.append("marketId : $marketId").appendLine()
                s.append("marketPid : $marketPid").appendLine()
                s.append("serverId : $serverId").appendLine()
                s.append("iapPayload : $iapPayload").appendLine()
                s.append("purchaseVid : $purchaseVid").appendLine()
                s.appendLine()
                s.append("receipt : $receipt").appendLine()
                s.append("signature : $signature").appendLine()
                return s.toString()
            }
        }
    }
}
