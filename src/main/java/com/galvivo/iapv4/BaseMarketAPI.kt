/*
 * Sets up the base that each market integration extends. Subclasses supply connection, product
 * lookup, purchase, restore and transaction finish. The open methods answer with a not-supported
 * result (-2) unless a market overrides them. Product info starts as a subclass's store product
 * list and passes through internalProductInfo or internalSubscriptionProductInfo. These turn it
 * into JSON, send it with IapV4Network.product, cache the returned products keyed by market PID,
 * and fetch the balance before calling the listener on the main thread. The synchronous
 * getProductInfo(marketPid) reads only those caches, so one of the fetches must succeed before it
 * can return anything.
 */
package com.galvivo.iapv4

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.core.HiveKeys
import com.galvivo.core.put
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

abstract class BaseMarketAPI {

    // [START] Class Properties

    lateinit var market: IapV4Impl.IAPV4Market
    var isInitialized = false
    /**
     * Lets callers check the lateinit market before reading it, since reading it unassigned throws
     * UninitializedPropertyAccessException.
     */
    fun isMarketValueInitialized() = this::market.isInitialized

    /**
     * True only after a successful consumable fetch returned at least one product; an empty server
     * list reads the same as never loaded.
     */
    val isGetConsumableProductList: Boolean
        get() = !consumableProductList.isNullOrEmpty()
    val isGetSubscriptionProductList: Boolean
        get() = !subscriptionProductList.isNullOrEmpty()

    private var marketUserId: String? = null
    /**
     * Open so a market can report its own user id; the base version returns the private field.
     */
    open fun getMarketUserId () = marketUserId

    // [START] Product List
    private var consumableProductList: HashMap<String, IAPV4.IAPV4Product>? = null

    private var subscriptionProductList: HashMap<String, IAPV4.IAPV4Product>? = null

    /**
     * Looks in consumables first, then subscriptions, so a PID in both returns the consumable
     * entry. It returns null with a warning when neither map is loaded or the PID is absent.
     * Example: consumables hold only "gem_100" and subscriptions are empty; looking up "vip"
     * misses in consumables, fails the subscription takeIf, and the run block returns null.
     */
    fun getProductInfo(marketPid: String): IAPV4.IAPV4Product? {
        LoggerImpl.d("[HiveIAP] getProductInfo (marketPid) :" + marketPid)
        (isGetConsumableProductList || isGetSubscriptionProductList).let {
            if (!it) {
                LoggerImpl.w(null, "[HiveIAP] getProductInfo error : product list is null. plz first getProductInfo()")
                return null
            }
        }
        // The not-found case logs the same "list is null" text as the not-loaded case above, so
        // the log alone cannot tell them apart.
        return consumableProductList?.takeIf { isGetConsumableProductList }
            ?.get(marketPid) ?: subscriptionProductList?.takeIf { isGetSubscriptionProductList }
            ?.get(marketPid) ?: run {
            LoggerImpl.w("[HiveIAP] getProductInfo error : product list is null. plz first getProductInfo()")
            return null
        }
    }

    // [END] Product List

    // Notifies interwork listeners that IAP product information was updated
    val interworkIapUpdatedListener: () -> Unit = {
        HiveLifecycle.onProcessUri(
            "interwork://hive/iapupdated"
        )
    }
    // [END] Class Properties

    // [START] Overrided Functions

    // #1 마켓 커넥션
    abstract fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener)

    // #2 마켓 상품 정보 조회
    abstract fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener)

    /**
     * Sends the store's consumable products to the server and caches what comes back. Every
     * outcome, including the JSON error path, reaches the listener through a main-thread post.
     */
    @Suppress("UNCHECKED_CAST")
    protected fun <T : MarketProduct> internalProductInfo(subLogTag: String, baseStoreProducts: ArrayList<T>?, listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] internal $subLogTag productInfo")
        // The network and balance callbacks may arrive on any thread, so each listener call is
        // posted to the main looper.
        val mainHandler = Handler(Looper.getMainLooper())

        val inputAppJson = JSONObject()
        val appMarketProductList = JSONArray()
        try {
            // A null store list still sends an empty array, so the request is made either way.
            baseStoreProducts?.map {
                appMarketProductList.put(it.toJSONObject())
            }

            inputAppJson.put(HiveKeys.KEY_market_product_list, appMarketProductList)
        } catch (e: JSONException) {
            LoggerImpl.w("[HiveIAP] $subLogTag productInfo Error : $e")
            mainHandler.post {
                listener.onIAPV4ProductInfo(
                    ResultAPI(
                        -1,
                        ResultAPI.Code.IAPV4ProductInfoJsonException, "[HiveIAP] $subLogTag productInfo Error : $e"
                    ), null, 0
                )
            }
            return
        }

        // The "consumable" type decides which server list is asked for; the callback below fills
        // only consumableProductList.
        IapV4Network.product("consumable", inputAppJson)
        { resultAPI, hiveApiIAPV4ProductTypeResponse, iapV4ProductList ->
            LoggerImpl.d("[HiveIAP] onRequestNetworkTaskListener REQUEST_PRODUCT")
            if (hiveApiIAPV4ProductTypeResponse.response.isSuccess && iapV4ProductList != null) {
                LoggerImpl.d("[HiveIAP] $subLogTag ProductInfo REQUEST_PRODUCT was successful.")

                // Each success replaces the whole map, which drops products from an earlier fetch.
                // A failure leaves the previous map in place.
                consumableProductList = HashMap<String, IAPV4.IAPV4Product>().apply {
                    iapV4ProductList.forEach {
                        // Attaches the store's raw JSON for the matching PID; a server product
                        // with no store match gets an empty string.
                        it.originalMarketJson =
                            baseStoreProducts?.find { product -> product.marketPid == it.marketPid }?.toJSONObject()?.toString() ?: ""
                        put(it.marketPid, it)
                    }
                }

                // #3 보유단위 조회
                IapV4Impl.getBalanceInfo( object : IAPV4.IAPV4BalanceInfoListener {
                    // The balance call's own result is ignored. The listener gets the product
                    // request's resultAPI, so a failed balance lookup still reports success, with
                    // whatever balance came back.
                    override fun onIAPV4Balance(result: ResultAPI, balance: Int) {
                        mainHandler.post {
                            listener.onIAPV4ProductInfo(resultAPI, iapV4ProductList, balance)
                        }
                    }
                })

            } else {
                LoggerImpl.w("[HiveIAP] $subLogTag REQUEST_PRODUCT error: $resultAPI")
                // On failure the listener gets the server result with a null list and a balance of
                // 0.
                mainHandler.post {
                    listener.onIAPV4ProductInfo(resultAPI, null, 0)
                }
            }
        }
    }

    /**
     * Mirrors internalProductInfo but asks for "subscription" products and fills
     * subscriptionProductList. The two caches are independent, so either can be loaded without the
     * other.
     */
    @Suppress("UNCHECKED_CAST")
    protected fun <T : MarketProduct> internalSubscriptionProductInfo(subLogTag: String, baseStoreProducts: ArrayList<T>?, listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] internal $subLogTag productInfo")
        val mainHandler = Handler(Looper.getMainLooper())

        val inputAppJson = JSONObject()
        val appMarketProductList = JSONArray()
        try {

            baseStoreProducts?.map {
                appMarketProductList.put(it.toJSONObject())
            }

            inputAppJson.put(HiveKeys.KEY_market_product_list, appMarketProductList)
        } catch (e: JSONException) {
            LoggerImpl.w("[HiveIAP] $subLogTag productInfo Error : $e")
            mainHandler.post {
                listener.onIAPV4ProductInfo(
                    ResultAPI(
                        -1,
                        ResultAPI.Code.IAPV4ProductInfoJsonException, "[HiveIAP] $subLogTag productInfo Error : $e"
                    ), null, 0
                )
            }
            return
        }

        IapV4Network.product("subscription", inputAppJson)
        { resultAPI, hiveApiIAPV4ProductTypeResponse, iapV4ProductList ->
            LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_PRODUCT")
            if (hiveApiIAPV4ProductTypeResponse.response.isSuccess && iapV4ProductList != null) {
                LoggerImpl.d("[HiveIAP] $subLogTag ProductInfo REQUEST_PRODUCT was successful.")
                subscriptionProductList = HashMap<String, IAPV4.IAPV4Product>().apply {
                    iapV4ProductList.forEach {
                        it.originalMarketJson =
                            baseStoreProducts?.find { product -> product.marketPid == it.marketPid }?.toJSONObject()?.toString() ?: ""
                        put(it.marketPid, it)
                    }
                }

                // #3 보유단위 조회
                IapV4Impl.getBalanceInfo(object : IAPV4.IAPV4BalanceInfoListener {
                    override fun onIAPV4Balance(result: ResultAPI, balance: Int) {
                        mainHandler.post {
                            listener.onIAPV4ProductInfo(resultAPI, iapV4ProductList, balance)
                        }
                    }
                })

            } else {
                LoggerImpl.w("[HiveIAP] $subLogTag REQUEST_PRODUCT error: $resultAPI")
                mainHandler.post {
                    listener.onIAPV4ProductInfo(resultAPI, null, 0)
                }
            }
        }
    }


    
    /**
     * This default, like the other not-supported defaults, calls the listener synchronously on the
     * caller's thread rather than posting it.
     */
    open fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket getSubscriptionProductInfo")
        listener.onIAPV4ProductInfo(
            ResultAPI(
                -2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
            ), null, 0
        )
    }

    // #4 상품 구매 진행
    abstract fun purchase(marketPid: String, iapPayload: String?, quantity: Int, listener: IAPV4.IAPV4PurchaseListener)

    open fun getMarketProductInfo(marketPidList: ArrayList<String>?, listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket getMarketProductInfo")
        listener.onIAPV4ProductInfo(
            ResultAPI(
                -2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
            ), null, 0
        )
    }

    open fun purchaseSubscription(param: IAPV4.IAPV4PurchaseParam, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket purchaseSubscription")
        listener.onIAPV4Purchase(
            ResultAPI(-2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null
        )
    }

    // #5 미결제 구매 정보 조회 ( 마켓에 따라 안드로이드 용어 사용 ) { restore or continue }
    abstract fun restore(listener: IAPV4.IAPV4RestoreListener)

    open fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket restoreSubscription")
        listener.onIAPV4Restore(
            ResultAPI(
                -2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
            ), null
        )
    }

    // #6 상품 구매 완료 ( 마켓에 따라 안드로이드 용어 사용 ) { consume or acknowledge }
    abstract fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener)

    /**
     * Gives one not-supported result per PID, or a single result when the list is empty, so the
     * result list is never empty. The PID list is passed back unchanged.
     */
    open fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4.IAPV4TransactionMultiFinishListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket transactionMultiFinish")

        val resultAPIList = ArrayList<ResultAPI>()
        if (marketPidList.isNotEmpty()) {
            marketPidList.map { resultAPIList.add(ResultAPI(-2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED")) }
        } else {
            resultAPIList.add(ResultAPI(-2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"))
        }

        listener.onIAPV4TransactionMultiFinish(resultAPIList, marketPidList)
    }

    // #7 보유단위 조회
    open fun getBalanceInfo(listener: IAPV4.IAPV4BalanceInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket balance")
        listener.onIAPV4Balance(
            ResultAPI(
                -2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
            ), 0
        )
    }

    // #(OPTION) ShowPayment
    open fun showMarketSelection(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket showPayment")

        listener.onIAPV4MarketInfo(
            ResultAPI(
                -2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
            ), null
        )
    }

    // #(OPTION) showCharge
    open fun showCharge(listener: IAPV4.IAPV4BalanceInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket showCharge")
        listener.onIAPV4Balance(
            ResultAPI(
                -2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
            ), 0
        )
    }

    /**
     * Reports -96 to the listener when one is given; with a null listener nothing is reported.
     */
    open fun showInAppMessages(categoryId: Int, listener: ((Int) -> Unit)? = null) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket showInAppMessages")
        listener?.invoke(-96)
    }

    open fun onResume(activity: Activity) {

    }
    open fun onPause(activity: Activity) {

    }
    /**
     * Clears isInitialized, so it reads false after the activity is destroyed; overrides need to
     * call super to keep that.
     */
    open fun onDestroy(activity: Activity) {
        isInitialized = false
    }
    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {

    }

    // [END] Overrided Functions
}
