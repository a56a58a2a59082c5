/*
 * Builds and sends the in-app-purchase server calls (market list, product list, purchase stages,
 * restore, finalize and signature) as Protocol requests, and turns their responses into ResultAPI
 * values and model objects. Every call first fills a shared request body through setBasePostBody
 * from the lifecycle account, Configuration and device info, then adds its own parameters. Market,
 * product and signature take a completion lambda and post their callback to the main looper, while
 * purchase, restore and finalize are suspend functions that return the response. Market and
 * product requests send cached update dates from IapV4NetworkCache, and their returned lists are
 * merged with the cache before parsing. Purchase responses also decide whether a revenue event is
 * sent or the request is handed to IapV4LogSender.
 */
package com.galvivo.iapv4

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.galvivo.Analytics
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.Android
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.HiveKeys
import com.galvivo.core.configuration.HiveZoneType
import com.galvivo.core.put
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.iapv4.FinalizePurchase
import com.galvivo.protocol.iapv4.IapV4
import com.galvivo.protocol.iapv4.Market
import com.galvivo.protocol.iapv4.Product
import com.galvivo.protocol.iapv4.Purchase
import com.galvivo.protocol.iapv4.RestorePurchase
import com.galvivo.protocol.iapv4.Signature
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject
import java.util.Random

internal object IapV4Network {

    /**
     * Each value is the string written into the KEY_api parameter by setBasePostBody; purchase and
     * signature take one as an argument, so the caller chooses which server stage is called.
     */
    internal enum class REQUEST_NETWORK_API(val value: String) {
        REQUEST_MARKET("market"),
        REQUEST_PRODUCT("product"),
        REQUEST_PRE_PURCHASE("pre-purchase"),
        REQUEST_PURCHASE("purchase"),
        REQUEST_POST_PURCHASE("post-purchase"),
        REQUEST_RESTORE_PURCHASE("restore_purchase"),
        REQUEST_FINALIZE_PURCHASE("finalize_purchase"),
        REQUEST_SIGNATURE("signature")
    }

    /**
     * Maps the server result code to a ResultAPI: -1 gives -5 IAPV4NetworkError with the HTTP
     * status appended, 0 and 1000537 give Success, and every other code gives -8
     * IAPV4ServerResponseError; for example a result of 1000537 with message "ok" becomes Success
     * with "ok(1000537)".
     */
    private fun IapV4.IapV4Response.toResultAPI(): ResultAPI {
        when(this.iapV4Result) {
            -1 -> {
                return ResultAPI(-5, ResultAPI.Code.IAPV4NetworkError, this.result.message + "(HttpStatus:" + this.httpStatusCode + ")")
            }
            0, 1000537 -> {
                return ResultAPI(0, ResultAPI.Code.Success, "${this.iapV4ResultMsg}($iapV4Result)")
            }
            1000006, 1000802 -> {
                return ResultAPI(-8, ResultAPI.Code.IAPV4ServerResponseError, "${this.iapV4ResultMsg}($iapV4Result)")
            }
            else -> {
                return ResultAPI(-8, ResultAPI.Code.IAPV4ServerResponseError, "${this.iapV4ResultMsg}($iapV4Result)")
            }
        }
    }

    /**
     * Asks the server for the list of stores for pidType; the callback runs on the main thread
     * with the mapped result, the Market protocol object, the parsed market list (null on failure)
     * and the store selection URL.
     */
    internal fun market(pidType: String, callback: (ResultAPI, market: Market, list: ArrayList<IapV4Impl.IAPV4Market>?, url: String?) -> Unit) {
        val p = Protocol<Market>()
        val handler = Handler(Looper.getMainLooper())

        val context = HiveCoreInitializer.initContext
        // Only tags the log line below, in the range 0 to 99998.
        val requestNumber = Random().nextInt(99999)

        // The request setup and send happen inside this callback, which checkGoogleService runs on
        // its own background thread after probing for the Play Store.
        checkGoogleService(context) { available ->
            LoggerImpl.i("[HiveIAPNetwork] [$requestNumber] internalRequestNetwork")

            val spec = IapV4NetworkCache.CachedSpec(pidType = pidType)
            // A cached date is sent as KEY_cache_date only when the cache holds one for this
            // pidType.
            val marketUpdateDate = IapV4NetworkCache.getCachedMarketUpdateDate(spec)
            this.setBasePostBody(p,
                REQUEST_NETWORK_API.REQUEST_MARKET
            )
            p.setParam(HiveKeys.KEY_market_pid_type, pidType)
            p.setParam(HiveKeys.KEY_google_service_available, available)
            // The iOS flag is always sent as false from here.
            p.setParam(HiveKeys.KEY_ios_service_available, false)
            if(marketUpdateDate != null) {
                p.setParam(HiveKeys.KEY_cache_date, marketUpdateDate)
            }

            p.request {
                var list: ArrayList<IapV4Impl.IAPV4Market>? = null
                var url: String? = null
                var error: ResultAPI? = null
                // When the response is not a success, list, url and error stay null, so the
                // callback result comes from toResultAPI on the response alone.
                if (it.response.isSuccess) {
                    try {
                        val contentJSONObject = it.response.contentJSONObject

                        // The server list is merged with the cached one for this spec; a null
                        // merge result is reported as IAPV4EmptyMarketList with -8.
                        val mergedMarketList = IapV4NetworkCache.compareMarketList(
                            spec,
                            contentJSONObject.optJSONArray("market_list")
                        )
                        if (mergedMarketList != null) {
                            val arrayList = ArrayList<IapV4Impl.IAPV4Market>()

                            for (i in 0 until mergedMarketList.length()) {
                                val market = IapV4Impl.IAPV4Market(
                                    mergedMarketList.getJSONObject(i).toString()
                                )

                                // Only ONESTORE entries get a license key, read from the top-level
                                // response field; optString yields an empty string when that field
                                // is absent.
                                if (market.iapType == IAPV4.IAPV4Type.ONESTORE) {
                                    market.licenseKey =
                                        contentJSONObject.optString("onestore_license_key")
                                }

                                arrayList.add(market)
                            }

                            list = arrayList
                        } else {
                            error = ResultAPI(
                                -8,
                                ResultAPI.Code.IAPV4EmptyMarketList,
                                "market list is empty"
                            )
                        }

                        // The URL is read even when the merged list was null, so the callback can
                        // get both an error and a URL.
                        url = contentJSONObject.optString("market_select_url")

                    } catch (e: Throwable) {
                        val message =
                            "create ResponseMarket Exception: $e, \noriginal: ${it.response}"
                        LoggerImpl.wL(message)

                        // Any throwable while parsing becomes a -5 IAPV4ResponseError that carries
                        // the exception text and the raw response.
                        error =
                            ResultAPI(-5, ResultAPI.Code.IAPV4ResponseError, message)
                        LoggerImpl.wR("create ResponseMarket Exception: $e")
                    }
                }

                // A locally built error wins over the server mapping, so a success code with an
                // empty merged list still reaches the caller as IAPV4EmptyMarketList.
                handler.post {
                    callback(
                        error ?: it.response.toResultAPI(),
                        it,
                        list,
                        url
                    )
                }
            }
        }
    }

    /**
     * Asks the server for product details for pidType; every key of marketProductInfo is copied
     * into the request after the base body, and the callback runs on the main thread with the
     * mapped result, the Product object and the parsed products.
     */
    internal fun product(pidType: String, marketProductInfo: JSONObject?, callback: (ResultAPI, product: Product, list: ArrayList<IAPV4.IAPV4Product>?) -> Unit) {
        val p = Protocol<Product>()
        val handler = Handler(Looper.getMainLooper())

        val requestNumber = Random().nextInt(99999)
        LoggerImpl.d("[HiveIAPNetwork] [$requestNumber] internalRequestNetwork")

        val spec = IapV4NetworkCache.CachedSpec(pidType = pidType)
        // Runs before getCachedProductUpdateDate, so the date read next sees whatever this
        // comparison leaves in the cache.
        IapV4NetworkCache.compareMarketProducts(spec, marketProductInfo)

        val productListUpdateDate = IapV4NetworkCache.getCachedProductUpdateDate(spec)
        this.setBasePostBody(p,
            REQUEST_NETWORK_API.REQUEST_PRODUCT
        )
        p.setParam(HiveKeys.KEY_market_pid_type, pidType)
        if(productListUpdateDate != null) {
            p.setParam(HiveKeys.KEY_update_date, productListUpdateDate)
        }

        if (marketProductInfo != null) {
            val keys = marketProductInfo.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                p.setParam(k, marketProductInfo.opt(k))
            }
        }

        p.request {
            var list: ArrayList<IAPV4.IAPV4Product>? = null
            var error: ResultAPI? = null
            if (it.response.isSuccess) {
                try {

                    val contentJSONObject = it.response.contentJSONObject
                    val productList = contentJSONObject.optJSONArray("product_list")
                    // optString gives an empty string when update_date is missing; that value is
                    // still passed to the merge.
                    val updateDate = contentJSONObject.optString("update_date")

                    val mergedProduct = IapV4NetworkCache.compareProductProducts(spec, productList, updateDate)

                    if(mergedProduct != null) {
                        val count = mergedProduct.length()
                        val arrayList = ArrayList<IAPV4.IAPV4Product>()
                        // The list is handed out before it is filled, so entries that fail to
                        // parse are skipped and logged; with three merged entries and one
                        // malformed, the caller gets two products and no error.
                        list = arrayList

                        for (i in 0 until count) {
                            try {
                                arrayList.add(
                                    IAPV4.IAPV4Product(mergedProduct.getJSONObject(i).toString())
                                )
                            } catch (e: Throwable) {
                                LoggerImpl.e("create IAPV4Product Exception: $e")
                            }
                        }

                        // When no entry parsed, the cached products for this spec are removed and
                        // IAPV4EmptyProductList is reported, though the callback still gets the
                        // empty non-null list.
                        if (arrayList.isEmpty()) {
                            IapV4NetworkCache.removeCachedProducts(spec)
                            error = ResultAPI(-8, ResultAPI.Code.IAPV4EmptyProductList, "product info is empty")
                        }
                    } else {
                        error = ResultAPI(-8, ResultAPI.Code.IAPV4EmptyProductList, "merged Products info is empty")
                    }
                } catch (e: Exception) {
                    val message =
                        "create ResponseProduct Exception: $e, \noriginal: ${it.response}"
                    LoggerImpl.wL(message)

                    // Exceptions while reading the response become a -5 IAPV4ResponseError, and
                    // the callback still runs below.
                    error = ResultAPI(-5, ResultAPI.Code.IAPV4ResponseError, message)
                    LoggerImpl.wR("create ResponseProduct Exception: ${e}")
                }
            }

            handler.post {
                callback(
                    error ?: it.response.toResultAPI(),
                    it,
                    list
                )
            }
        }
    }

    /**
     * Sends one purchase stage chosen by requestCmd with every key of jsonObj as a parameter and
     * returns the Purchase object; a revenue record is built only for REQUEST_POST_PURCHASE with a
     * non-null receipt.
     */
    internal suspend fun purchase(requestCmd: REQUEST_NETWORK_API, jsonObj: JSONObject?, iapV4Receipt: IAPV4.IAPV4Receipt? = null): Purchase {
        val p = Protocol<Purchase>()
        this.setBasePostBody(p, requestCmd)

        if (jsonObj != null) {
            val keys = jsonObj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                p.setParam(k, jsonObj.opt(k))
            }
        }
        val requestPurchase = p.request()
        requestPurchase as Purchase

        val analyticsRevenue = if (iapV4Receipt != null && requestCmd == REQUEST_NETWORK_API.REQUEST_POST_PURCHASE) {
            IapV4Impl.createAnalyticsRevenue(iapV4Receipt)
        } else null

        // sendAnalyticsRevenue returns true for results 0, 1000503 and 1000512; for any other
        // result, every stage except pre-purchase hands the request URL, its UTF-8 body and the
        // revenue record to IapV4LogSender, e.g. a post-purchase returning -1 is offered with its
        // revenue.
        if (!sendAnalyticsRevenue(requestPurchase.response.iapV4Result, analyticsRevenue)) {
            if (requestCmd != REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE) {
                try {
                    IapV4LogSender.offer(
                        requestPurchase.coreRequest.url,
                        requestPurchase.coreRequest.body.toString(Charsets.UTF_8),
                        analyticsRevenue
                    )
                } catch (e: Exception) {
                    // A failure while offering is logged and not rethrown, so the Purchase is
                    // still returned.
                    LoggerImpl.w("[HiveIAPNetwork] $requestCmd Exception: $e")
                }
            }
        }

        return requestPurchase
    }

    suspend fun restorePurchase(): Pair<ResultAPI, RestorePurchase.RestorePurchaseResponse?> {
        val p = Protocol<RestorePurchase>()

        this.setBasePostBody(p,
            REQUEST_NETWORK_API.REQUEST_RESTORE_PURCHASE
        )

        // Sandbox is flagged for any zone other than REAL.
        p.setParam(HiveKeys.KEY_is_sandbox, Configuration.zone != HiveZoneType.REAL)

        val response = p.request().response
        // The raw response is returned next to its mapped result so callers can read the restored
        // items.
        return Pair(response.toResultAPI(), response)
    }

    suspend fun finalizePurchase(marketPid: String, orderId: String ): Pair<ResultAPI, FinalizePurchase.FinalizePurchaseResponse?> {
        // The market pid and order id go into a nested object sent under KEY_hiveiap_receipt
        // rather than as top-level parameters.
        val hiveObj = JSONObject().apply {
            try {
                this.put(HiveKeys.KEY_market_pid, marketPid)
                this.put(HiveKeys.KEY_order_id, orderId)
            } catch (e: Throwable) {
            }
        }

        val p = Protocol<FinalizePurchase>()
        this.setBasePostBody(p,
            REQUEST_NETWORK_API.REQUEST_FINALIZE_PURCHASE
        )

        p.setParam(HiveKeys.KEY_hiveiap_receipt, hiveObj)
        p.setParam(HiveKeys.KEY_is_sandbox, Configuration.zone != HiveZoneType.REAL)

        // The cast assumes the request returns a FinalizePurchase, as the Protocol type parameter
        // says.
        val response = (p.request() as FinalizePurchase).response
        return Pair(response.toResultAPI(), response)
    }

    /**
     * Requests a signature for the stage in requestCmd, copying every key of jsonObj into the
     * request; the callback runs on the main thread with null on a failed response or parse
     * exception, and with an empty string when the success response lacks the field.
     */
    fun signature(requestCmd: REQUEST_NETWORK_API, jsonObj: JSONObject?, callback: (signature: String?) -> Unit) {
        val p = Protocol<Signature>()
        val handler = Handler(Looper.getMainLooper())

        this.setBasePostBody(p, requestCmd)

        if (jsonObj != null) {
            val keys = jsonObj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                p.setParam(k, jsonObj.opt(k))
            }
        }

        p.request {
            var signature: String? = null

            if (it.response.isSuccess) {
                try {
                    signature = it.response.contentJSONObject.optString("signature")
                } catch (e: Exception) {
                    val message =
                        "create ResponseSignature Exception: $e, \noriginal: ${it.response}"
                    LoggerImpl.wL(message)
                    LoggerImpl.wR("create ResponseSignature Exception: $e")
                }
            }

            handler.post {
                callback(
                    signature
                )
            }
        }
    }

    /**
     * Decides from the server result whether the purchase counts as handled: 0 also sends the
     * revenue event when one is given, 1000503 and 1000512 return true without sending, and any
     * other value returns false so purchase queues the request.
     */
    internal fun sendAnalyticsRevenue(iapV4Result: Int, analyticsRevenue: Analytics.AnalyticsRevenue?): Boolean {
        LoggerImpl.dL("[HiveIAPNetwork] sendAnalyticsRevenue - iapV4Result: $iapV4Result, analyticsRevenue: $analyticsRevenue")
        // This second log line omits the revenue object that the first one prints.
        LoggerImpl.dR("[HiveIAPNetwork] sendAnalyticsRevenue - iapV4Result: $iapV4Result, analyticsRevenue: ")
        return when (iapV4Result) {
            0 -> {
                if (analyticsRevenue != null) {
                    AnalyticsImpl.sendRevenueEvent(analyticsRevenue)
                }
                true
            }
            1000503, 1000512 -> true
            else -> false
        }
    }

    /**
     * Writes the parameters shared by every call into p and returns the same p; callers ignore the
     * return value.
     */
    private fun setBasePostBody(p: Protocol<*>, requestCmd: REQUEST_NETWORK_API): Protocol<*> {
        LoggerImpl.d("[HiveIAPNetwork] basePostBody")

        val did: String? = HiveLifecycle.account.did
        val account = HiveLifecycle.account

        p.setParam(HiveKeys.KEY_api, requestCmd.value)
        // A selectedMarket of 0 is sent as JSON null instead of the number.
        p.setParam(HiveKeys.KEY_market_id, if (IapV4Impl.selectedMarket == 0) JSONObject.NULL else IapV4Impl.selectedMarket )
        p.setParam(HiveKeys.KEY_appid, Configuration.appId)
        p.setParam(HiveKeys.KEY_appversion, Android.appVersion)
        // Both version keys carry the same Android.appVersion value.
        p.setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
        p.setParam(HiveKeys.KEY_did, did)
        p.setParam(HiveKeys.KEY_country, Android.country)
        p.setParam(HiveKeys.KEY_vid_type, account.vidType)
        p.setParam(HiveKeys.KEY_vid, account.vid)
        // fall back to the uid when no vid is available
        if(account.vid.isNullOrBlank() && !account.uid.isNullOrBlank()) {
            p.setParam(HiveKeys.KEY_vid, account.uid)
        }

        // The uid is still sent under its own key, so with vid "" and uid "123" both KEY_vid and
        // KEY_uid carry "123".
        p.setParam(HiveKeys.KEY_uid, account.uid)
        p.setParam(HiveKeys.KEY_vid_sessionkey, account.vidSession)
        p.setParam(HiveKeys.KEY_uid_sessionkey, account.uidSession)
        p.setParam(HiveKeys.KEY_device_model, Android.deviceModel)
        p.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
        p.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
        // The API version is fixed at 2 for every call.
        p.setParam(HiveKeys.KEY_api_ver, 2)

        // The OAuth token is attached only when the account has one.
        account.oauthToken?.let {
            p.setOauthToken(it)
        }

        return p
    }

    /**
     * Starts a new thread on each call and invokes the callback once on that thread: false when
     * the Play Store package is not installed, otherwise the result of
     * Android.isGooglePlayServicesAvailable.
     */
    private fun checkGoogleService(context: Context, callback: (Boolean) -> Unit) {
        LoggerImpl.i("[HiveIAPNetwork] checkGoogleService")
        Thread{
            val packageManager: PackageManager = context.packageManager
            try {
                // Only NameNotFoundException is treated as a missing Play Store; the returned
                // package info itself is not used.
                packageManager.getPackageInfo("com.android.vending", 0)
            } catch (e: PackageManager.NameNotFoundException) {
                LoggerImpl.w("[HiveIAPNetwork] CheckGoogleService, Device does not have package com.android.vending")
                callback.invoke(false)
                return@Thread
            }

            val result = Android.isGooglePlayServicesAvailable(context)
            LoggerImpl.i("[HiveIAPNetwork] CheckGoogleService, isGooglePlayServicesAvailable: $result")
            callback.invoke(result)
        }.start()
    }

}
