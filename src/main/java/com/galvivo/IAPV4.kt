/*
 * Exposes the in-app purchase API as static calls that forward to an optional purchase module
 * looked up through HiveModuleManager, together with the data types and callback interfaces that
 * module reports through. Each call logs its entry, forwards, then logs its return. When the
 * module is absent, listener calls still get an immediate CommonLibraryMissing reply, and getters
 * fall back to NOT_SELECTED, null or an empty string. IAPV4Receipt combines its product, the
 * shared account and configuration into an encoded bypass payload. IAPV4PurchaseParam is built
 * only through its Builder and can round-trip through JSON.
 */
package com.galvivo

import android.util.Base64
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.put
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveIapV4
import com.galvivo.module.interfaces.iapv4.market.MarketLebi
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Resource
import org.json.JSONException
import org.json.JSONObject

object IAPV4 {
    /**
     * Class simple name, used as the tag for every apiCalledLog and apiReturnLog pair below.
     */
    @JvmStatic
    val TAG: String = IAPV4::class.java.simpleName

    /**
     * Writes into the process-wide account object. Receipts that keep their default account read
     * this uid in setBypassInfo, so it needs to be set before bypass info is built.
     */
    @JvmStatic
    fun setUid(uid: String?) {
        HiveLifecycle.account.uid = uid
    }

    @JvmStatic
    fun getSelectedMarket(): IAPV4Type {
        LoggerImpl.apiCalledLog(TAG, "")

        // A missing module also yields NOT_SELECTED, with a warning logged. That value alone
        // cannot tell a missing module apart from a market that has not been chosen.
        val selectedMarket = hiveIapV4?.getSelectedMarket() ?: IAPV4Type.NOT_SELECTED.also {
            LoggerImpl.w("IapV4 Library Missing.")
        }

        LoggerImpl.apiReturnLog(TAG, "getSelectedMarket : $selectedMarket")

        return selectedMarket
    }

    @JvmStatic
    fun getAccountUuid(): String? {
        LoggerImpl.apiCalledLog(TAG, "")

        // Both the missing-module path and a module that itself returns null give null; only the
        // warning log tells the two cases apart.
        if (hiveIapV4 == null) {
            LoggerImpl.w("IapV4 Library Missing.")
            return null
        }

        val accountUuid = hiveIapV4?.getAccountUuid()

        LoggerImpl.apiReturnLog(TAG, "getAccountUuid : $accountUuid")

        return accountUuid
    }

    @JvmStatic
    fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // When hiveIapV4 is null, the listener is still called synchronously, with -13,
        // CommonLibraryMissing and a null market list, so a caller waiting on the callback gets an
        // answer. The listener calls below repeat this pattern.
        hiveIapV4?.marketConnect(listener) ?: listener.onIAPV4MarketInfo(
            ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"),
            null
        )

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun getMarketProductInfo(
        marketPidList: ArrayList<String>?,
        listener: IAPV4ProductInfoListener
    ) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // marketPidList is forwarded as given, null included. The fallback reports a null product
        // list and a balance of 0.
        hiveIapV4?.getMarketProductInfo(marketPidList, listener) ?: listener.onIAPV4ProductInfo(
            ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"),
            null,
            0
        )

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // Uses the same product listener and the same fallback as getMarketProductInfo, but passes
        // no pid list.
        hiveIapV4?.getProductInfo(listener) ?: listener.onIAPV4ProductInfo(
            ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"),
            null,
            0
        )

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // Same callback shape as getProductInfo, so the listener cannot tell from its signature
        // which of the two calls it is answering.
        hiveIapV4?.getSubscriptionProductInfo(listener) ?: listener.onIAPV4ProductInfo(
            ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"),
            null,
            0
        )

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun getBalanceInfo(listener: IAPV4BalanceInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // The fallback pairs the failure with a balance of 0, so the result has to be checked
        // before the balance is trusted.
        hiveIapV4?.getBalanceInfo(listener) ?: listener.onIAPV4Balance(
            ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"),
            0
        )

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun setPromotePurchaseMarketPid(marketPID: String) {
        LoggerImpl.apiCalledLog(TAG, "marketPID : $marketPID")

        // Unlike the listener-based calls, a missing module only produces a warning here; the
        // caller gets no signal back.
        hiveIapV4?.setPromotePurchaseMarketPid(marketPID) ?: LoggerImpl.w("IapV4 Library Missing.")

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun checkPromotePurchase(listener: IAPV4CheckPromotePurchaseListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // The fallback reports a null marketPid alongside the failure.
        hiveIapV4?.checkPromotePurchase(listener) ?: listener.onIAPV4CheckPromotePurchase(
            ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"),
            null
        )

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun showCharge(listener: IAPV4BalanceInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // Reports through the same balance listener as getBalanceInfo, with the same 0-balance
        // fallback.
        hiveIapV4?.showCharge(listener) ?: listener.onIAPV4Balance(
            ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"),
            0
        )

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun showMarketSelection(listener: IAPV4MarketInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // Shares the market-list listener and its null-list fallback with marketConnect.
        hiveIapV4?.showMarketSelection(listener) ?: listener.onIAPV4MarketInfo(
            ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"),
            null
        )

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun showInAppMessages(categoryId: Int, listener: ((Int) -> Unit)? = null) {
        LoggerImpl.apiCalledLog(TAG, "")

        // The listener is optional. With no module, -97 is delivered only when a listener was
        // passed; otherwise the call just logs a warning.
        hiveIapV4?.showInAppMessages(categoryId, listener) ?: run {
            LoggerImpl.w("IapV4 Library Missing.")
            listener?.invoke(-97)
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun purchase(
        marketPid: String,
        iapPayload: String?,
        listener: IAPV4PurchaseListener
    ) {
        LoggerImpl.apiCalledLog(
            TAG, "marketPid = $marketPid, iapPayload = $iapPayload, listener = $listener"
        )

        // This overload passes a fixed quantity of 1, so it behaves the same as the four-argument
        // overload called with 1.
        hiveIapV4?.purchase(
            marketPid, iapPayload, 1, listener
        ) ?: run {
            listener.onIAPV4Purchase(
                ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"),
                null
            )
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun purchase(
        marketPid: String,
        iapPayload: String?,
        quantity: Int,
        listener: IAPV4PurchaseListener
    ) {
        LoggerImpl.apiCalledLog(
            TAG, "marketPid = $marketPid, iapPayload = $iapPayload, quantity = $quantity"
        )

        // quantity is forwarded as given, with no range check in this layer.
        hiveIapV4?.purchase(
            marketPid, iapPayload, quantity, listener
        ) ?: run {
            listener.onIAPV4Purchase(
                ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"),
                null
            )
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun purchaseSubscription(
        param: IAPV4PurchaseParam,
        listener: IAPV4PurchaseListener
    ) {
        // The whole param is logged through its toString, which includes the payload and the offer
        // token.
        LoggerImpl.apiCalledLog(TAG, param.toString())

        hiveIapV4?.purchaseSubscription(
            param, listener
        ) ?: listener.onIAPV4Purchase(
            ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"),
            null
        )

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun purchaseSubscriptionUpdate(
        marketPid: String,
        oldMarketPid: String?,
        iapPayload: String?,
        listener: IAPV4PurchaseListener
    ) {
        // Only the payload length is logged here, or an empty string when the payload is null;
        // purchase logs the payload text itself.
        LoggerImpl.apiCalledLog(
            TAG, "marketPid = $marketPid, iapPayload = ${iapPayload?.length ?: ""}, listener = $listener"
        )

        // Builds the same IAPV4PurchaseParam that purchaseSubscription takes, with offerToken left
        // null, then makes the same module call.
        val param = IAPV4PurchaseParam.Builder()
            .setMarketPid(marketPid)
            .setOldMarketPid(oldMarketPid)
            .setIapPayload(iapPayload)
            .build()

        hiveIapV4?.purchaseSubscription(
            param, listener
        ) ?: listener.onIAPV4Purchase(
            ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"),
            null
        )

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun voidPurchase(
        marketPid: String,
        iapPayload: String?,
        quantity: Int,
        refundIndex: Int,
        listener: IAPV4PurchaseListener
    ) {
        LoggerImpl.apiCalledLog(
            TAG,
            "marketPid = $marketPid, iapPayload = $iapPayload, quantity = $quantity, refundIndex = $refundIndex"
        )

        // refundIndex is forwarded untouched. The fallback ignores it and reports a null receipt,
        // just as purchase does.
        hiveIapV4?.voidPurchase(
            marketPid, iapPayload, quantity, refundIndex, listener
        ) ?: run {
            listener.onIAPV4Purchase(
                ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"),
                null
            )
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // The fallback gives a null receipt list, not an empty one.
        hiveIapV4?.restore(listener) ?: listener.onIAPV4Restore(
            ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"),
            null
        )

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // Same listener and null-list fallback as restore.
        hiveIapV4?.restoreSubscription(listener) ?: listener.onIAPV4Restore(
            ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"),
            null
        )

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun voidRestore(listener: IAPV4RestoreListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // Same listener and null-list fallback as restore.
        hiveIapV4?.voidRestore(listener) ?: listener.onIAPV4Restore(
            ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"),
            null
        )

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun transactionFinish(
        marketPid: String,
        listener: IAPV4TransactionFinishListener
    ) {
        LoggerImpl.apiCalledLog(TAG, String.format("marketPid = %s listener = %s", marketPid, listener))

        // The fallback echoes marketPid back, so the caller can match the failure to the
        // transaction it tried to finish.
        hiveIapV4?.transactionFinish(marketPid, listener) ?: listener.onIAPV4TransactionFinish(
            ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"),
            marketPid
        )

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun voidTransactionFinish(
        marketPid: String,
        listener: IAPV4TransactionFinishListener
    ) {
        LoggerImpl.apiCalledLog(TAG, String.format("marketPid = %s listener = %s", marketPid, listener))

        // Mirrors transactionFinish, including the echoed marketPid in the fallback.
        hiveIapV4?.voidTransactionFinish(marketPid, listener) ?: listener.onIAPV4TransactionFinish(
            ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"),
            marketPid
        )

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun transactionMultiFinish(
        marketPidList: ArrayList<String>,
        listener: IAPV4TransactionMultiFinishListener
    ) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // The fallback builds one failure per requested pid, so resultList and marketPidList line
        // up by index. For example, three pids give three CommonLibraryMissing results.
        hiveIapV4?.transactionMultiFinish(marketPidList, listener) ?: run {
            val resultList = ArrayList<ResultAPI>()
            if (marketPidList.isNotEmpty()) {
                for (index in marketPidList.indices) {
                    resultList.add(
                        ResultAPI(
                            -13,
                            ResultAPI.Code.CommonLibraryMissing,
                            "HiveIapV4"
                        )
                    )
                }
            } else {
                // An empty pid list still gets one failure entry, so the listener receives a
                // single result paired with an empty pid list.
                resultList.add(
                    ResultAPI(
                        -13,
                        ResultAPI.Code.CommonLibraryMissing,
                        "HiveIapV4"
                    )
                )
            }
            listener.onIAPV4TransactionMultiFinish(
                resultList,
                marketPidList
            )
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }


    /**
     * The module is looked up on first access and the result is cached by lazy, null included. If
     * the module is not registered at that moment, every later call takes the fallback path, even
     * if the module appears afterwards.
     */
    private val hiveIapV4 by lazy {
        HiveModuleManager.getHiveModule(HiveIapV4::class.java.name) as? HiveIapV4
    }


    @JvmStatic
    fun getWechatAppId(): String {
        // Unlike hiveIapV4, MarketLebi is looked up on every call rather than cached. A missing
        // module yields an empty string plus a warning.
        return (HiveModuleManager.getHiveModule(MarketLebi::class.java.name) as? MarketLebi)?.getWechatAppId() ?: run {
            LoggerImpl.w("MarketLebi Library Missing.")
            ""
        }
    }

    /**
     * A null id is stored as an empty string. With no MarketLebi module the value is dropped and
     * only a warning is logged.
     */
    @JvmStatic
    fun setWechatAppId(wechatAppId: String?) {
        (HiveModuleManager.getHiveModule(MarketLebi::class.java.name) as? MarketLebi)?.setWechatAppId(wechatAppId ?: "") ?: run {
            LoggerImpl.w("MarketLebi Library Missing.")
        }
    }

    @JvmStatic
    fun getWechatPaymentKey(): String {
        // Same per-call lookup and empty-string fallback as getWechatAppId.
        return (HiveModuleManager.getHiveModule(MarketLebi::class.java.name) as? MarketLebi)?.getWechatPaymentKey() ?: run {
            LoggerImpl.w("MarketLebi Library Missing.")
            ""
        }
    }

    /**
     * A null key is stored as an empty string. With no MarketLebi module the value is dropped and
     * only a warning is logged.
     */
    @JvmStatic
    fun setWechatPaymentKey(wechatPaymentKey: String?) {
        (HiveModuleManager.getHiveModule(MarketLebi::class.java.name) as? MarketLebi)?.setWechatPaymentKey(wechatPaymentKey ?: "") ?: run {
            LoggerImpl.w("MarketLebi Library Missing.")
        }
    }

    /**
     * value is the numeric market id used by findValue, getStringValue and the market id field of
     * the bypass payload. The numbers here equal the ordinals, but every lookup goes by value.
     */
    enum class IAPV4Type(val value: Int, private val defaultDisplayName: String) {
        NOT_SELECTED(0, "Unknown Store"),
        APPLE_APPSTORE(1, "Apple App Store"),
        GOOGLE_PLAYSTORE(2, "Google Play Store"),
        HIVE_LEBI(3, "Hive Lebi"),
        ONESTORE(4, "OneStore"),
        AMAZON_APPSTORE(5, "Amazon App Store"),
        SAMSUNG_GALAXYSTORE(6, "Samsung Galaxy Store"),
        HUAWEI_APPGALLERY(7, "Huawei App Gallery"),
        FUNTAP(8, "Funtap"),
        OPPO_APPMARKET(9, "OPPO App Market"),
        VIVO_APPSTORE(10, "VIVO App Store"),
        TENCENT_MYAPP(11, "Tencent Myapp"),
        XIAOMI_APPSTORE(12, "Xiaomi App Store"),
        HUAWEI_APPGALLERY_CHINA(13, "Huawei App Gallery China"),
        FACEBOOK_CLOUD_GAME(14, "Facebook Cloud Game"),
        HIVESTORE(15, "PG Payment"),
        STEAM(16, "Steam"),
        NOWGG(17, "Now.gg");

        /**
         * Only HIVESTORE reads a localized string resource, and it falls back to its default name
         * when that lookup gives null. Every other constant returns its fixed name.
         */
        fun getDisplayName(): String {
            return if (value == HIVESTORE.value) {
                Resource.getString("hive_iapv4_pg_payment") ?: defaultDisplayName
            } else {
                defaultDisplayName
            }
        }

        fun getStringValue() = value.toString()

        companion object {
            @JvmStatic
            fun findValue(marketId: Int): IAPV4Type {
                // Linear search over all constants. An unknown id maps to NOT_SELECTED rather than
                // throwing: findValue(3) gives HIVE_LEBI, and findValue(99) gives NOT_SELECTED.
                return values()
                    .firstOrNull { it.value == marketId }
                    ?: NOT_SELECTED
            }

            // Not @JvmStatic, so Java reaches it through Companion, unlike findValue.
            fun findDisplayName(marketId: Int): String {
                return findValue(marketId).getDisplayName()
            }
        }
    }

    /**
     * Every field is mutable with an empty or zero default, so the no-arg constructor gives a
     * blank product. originalMarketJson is set by neither secondary constructor and stays empty
     * unless assigned afterwards.
     */
    class IAPV4Product() : DataModel() {
        var productType: String = ""
        var marketPid: String = ""
        var currency: String = ""
        var price: Double = 0.0
        var displayPrice: String = ""
        var title: String = ""
        var description: String = ""
        var originalJson: String = ""
        var originalMarketJson: String = ""
        var displayOriginalPrice: String = ""
        var originalPrice: Double = 0.0
        var iconURL: String = ""
        var coinsReward: Int = 0

        /**
         * Fills only the eight core fields. The original-price, icon, coins and market JSON fields
         * keep their defaults.
         */
        constructor(
            productType: String,
            marketPid: String,
            currency: String,
            price: Double,
            displayPrice: String,
            title: String,
            description: String,
            originalJson: String
        ) : this() {
            this.productType = productType
            this.marketPid = marketPid
            this.currency = currency
            this.price = price
            this.displayPrice = displayPrice
            this.title = title
            this.description = description
            this.originalJson = originalJson
        }

        /**
         * Parses snake_case JSON and keeps the raw text in originalJson. It throws JSONException
         * on blank input, malformed JSON or a blank display_price, so no product is built without
         * a displayable price. Missing keys become empty strings or 0 through the opt accessors.
         */
        constructor(jsonProductInfo: String) : this() {
            if (jsonProductInfo.isBlank()) throw JSONException("jsonProductInfo is null")

            originalJson = jsonProductInfo

            val json = JSONObject(originalJson)
            productType = json.optString("product_type")
            marketPid = json.optString("market_pid")
            currency = json.optString("currency")
            price = json.optDouble("price", 0.0)

            displayPrice = json.optString("display_price")
            if (displayPrice.isBlank()) throw JSONException("jsonProductInfo ($marketPid) display_price is empty.")

            title = json.optString("title")
            description = json.optString("description")
            displayOriginalPrice = json.optString("display_original_price")
            originalPrice = json.optDouble("original_price", 0.0)
            iconURL = json.optString("iconUrl")
            coinsReward = json.optInt("coins_reward")
        }

        /**
         * Writes camelCase keys, unlike the snake_case input, and emits description as
         * productDescription. Price fields are skipped when NaN, because JSONObject.put rejects
         * NaN doubles with a JSONException.
         */
        override fun toJSON(): JSONObject {
            val json = JSONObject()

            json.put("productType", productType)
            json.put("marketPid", marketPid)
            json.put("currency", currency)
            if (!price.isNaN()) {
                json.put("price", price)
            }
            json.put("displayPrice", displayPrice)
            json.put("title", title)
            json.put("productDescription", description)

            json.put("originalJson", originalJson)
            json.put("originalMarketJson", originalMarketJson)
            json.put("displayOriginalPrice", displayOriginalPrice)
            if (!originalPrice.isNaN()) {
                json.put("originalPrice", originalPrice)
            }
            json.put("iconURL", iconURL)
            json.put("coinsReward", coinsReward)

            return json
        }

        /**
         * Multi-line dump for logs. It includes originalMarketJson but leaves out originalJson.
         */
        override fun toString(): String {
            var info = "[IAPV4Product]"
            info += "\n    productType: $productType"
            info += "\n    marketPid: $marketPid"
            info += "\n    currency: $currency"
            info += "\n    price: $price"
            info += "\n    displayPrice: $displayPrice"
            info += "\n    title: $title"
            info += "\n    description: $description"

            info += "\n    display_original_price: $displayOriginalPrice"
            info += "\n    original_price: $originalPrice"
            info += "\n    iconURL: $iconURL"
            info += "\n    coinsReward: $coinsReward"
            info += "\n    originalMarketJson: $originalMarketJson"
            info += "\n"
            return info
        }
    }

    /**
     * Base for a purchase receipt. Subclasses supply uniqueId, purchaseLog, hiveiapReceipt and
     * bypassInfo, while the market type, product and receipt level are fixed at construction.
     */
    abstract class IAPV4Receipt : DataModel {
        val type: IAPV4Type
        val product: IAPV4Product
        val receiptLevel: Int

        abstract val uniqueId: String

        open val quantity: Int = 1
        /**
         * Recomputed on every read: a price of 1.99 with quantity 3 gives about 5.97. Because the
         * product is mutable, a later change to product.price shows up here.
         */
        val revenue: Double
            get() = product.price * quantity
        abstract val purchaseLog: JSONObject
        abstract val hiveiapReceipt: String
        /**
         * Defaults to the shared process-wide account, so a uid set through setUid is visible here
         * unless a subclass overrides account.
         */
        open val account: HiveLifecycle.HiveAccount = HiveLifecycle.account
        /**
         * Defaults to true, which setBypassInfo sends as request type 2. A subclass that overrides
         * it to false gets request type 1.
         */
        open val isRestore: Boolean = true

        open var iapPayload: String? = null

        abstract var bypassInfo: String

        // Base64 of a JSON object with the purchase, device and account context
        fun setBypassInfo(): String {
            // Any exception while filling the object discards all of it and falls back to an empty
            // object. The method therefore always returns an encoded string, but that string may
            // carry no fields.
            val jsonString: String = runCatching {
                JSONObject().apply {
                    put(HiveKeys.KEY_market_id, type.value)
                    put(HiveKeys.KEY_appid, Configuration.appId)
                    put(HiveKeys.KEY_appversion, Android.appVersion)
                    // Both the appversion and app_version_display fields carry the same
                    // Android.appVersion value.
                    put(HiveKeys.KEY_app_version_display, Android.appVersion)
                    put(HiveKeys.KEY_did, account.did)
                    put(HiveKeys.KEY_hive_country, Configuration.hiveCountry)
                    put(HiveKeys.KEY_country, Android.country)
                    put(HiveKeys.KEY_language, Android.language)
                    put(HiveKeys.KEY_game_language, Configuration.gameLanguage)
                    put(HiveKeys.KEY_vid, account.vid)
                    put(HiveKeys.KEY_vid_type, account.vidType)
                    put(HiveKeys.KEY_uid, account.uid)
                    put(HiveKeys.KEY_server_id, Configuration.serverId)
                    put(HiveKeys.KEY_device_model, Android.deviceModel)
                    put(HiveKeys.KEY_os_version, Android.OSVersion)
                    put(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
                    put(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
                    put(HiveKeys.KEY_price, product.price)
                    put(HiveKeys.KEY_original_price, product.originalPrice)
                    put(HiveKeys.KEY_currency, product.currency)
                    put(HiveKeys.KEY_market_pid, product.marketPid)
                    put(HiveKeys.KEY_hiveiap_receipt, hiveiapReceipt)
                    put(HiveKeys.KEY_receipt_level, receiptLevel)
                    put(HiveKeys.KEY_hive_timezone, Configuration.timezone)
                    put(HiveKeys.KEY_analytics_id, Configuration.analyticsId)
                    put(HiveKeys.KEY_quantity, quantity)
                    put(HiveKeys.KEY_iap_payload, iapPayload)
                    put(HiveKeys.KEY_account_uuid, account.accountUuid)
                    put(HiveKeys.KEY_request_type, if (isRestore) 2 else 1)
                    put(HiveKeys.KEY_product_type, product.productType)
                    put(HiveKeys.KEY_revenue, revenue)
                }
            }.getOrElse {
                JSONObject()
            }.toString()

            // Kotlin's toByteArray encodes as UTF-8, and NO_WRAP keeps the Base64 output on one
            // line with no trailing newline.
            val result = Base64
                .encodeToString(
                    jsonString.toByteArray(),
                    Base64.NO_WRAP
                )
            return result
        }

        constructor(
            type: IAPV4Type,
            product: IAPV4Product,
            receiptLevel: Int
        ) {
            this.type = type
            this.product = product
            this.receiptLevel = receiptLevel
        }

        /**
         * bypassInfo and hiveiapReceipt are read from the subclass here. Any exception, including
         * one thrown by those getters, is printed and the partly filled object is returned rather
         * than thrown.
         */
        override fun toJSON(): JSONObject {
            val json = JSONObject()
            try {
                json.put("type", type.name)
                json.put("product", product.toJSON())
                json.put("quantity", quantity)
                json.put("revenue", revenue)
                json.put("iapPayload", iapPayload)
                json.put("hiveiapReceipt", hiveiapReceipt)
                json.put("bypassInfo", bypassInfo)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return json
        }

        /**
         * receiptLevel and bypassInfo are not part of this dump.
         */
        override fun toString(): String {
            var info = "[IAPV4Receipt $type]"
            info += "\n    type: $type"
            info += "\n    product: $product"
            info += "\n    quantity: $quantity"
            info += "\n    revenue: $revenue"
            info += "\n    iapPayload: $iapPayload"
            info += "\n    hiveiapReceipt: $hiveiapReceipt"
            info += "\n"
            return info
        }
    }

    /**
     * The constructor is private, so instances come only from Builder.build(), and fields are
     * read-only once built.
     */
    class IAPV4PurchaseParam private constructor(
        val marketPid: String,
        val oldMarketPid: String?,
        val iapPayload: String?,
        val offerToken: String?
    ) {
        override fun toString() = "[PurchaseParam]\n    marketPid: $marketPid\n    oldMarketPid: $oldMarketPid\n    iapPayload: $iapPayload\n    offerToken: $offerToken\n"

        /**
         * Nulls are written as empty strings, so all four keys are always present.
         */
        fun toJson(): String {
            return JSONObject().apply {
                put("marketPid", marketPid)
                put("oldMarketPid", oldMarketPid ?: "")
                put("iapPayload", iapPayload ?: "")
                put("offerToken", offerToken ?: "")
            }.toString()
        }

        /**
         * Each setter returns the Builder for chaining. Properties have private setters, so they
         * change only through the set functions or setFromJson.
         */
        class Builder {
            constructor()

            /**
             * build() does not check marketPid, so an empty default passes through unchanged.
             */
            var marketPid: String = ""
                private set

            fun setMarketPid(param: String) = this.apply {
                marketPid = param
            }

            var oldMarketPid: String? = null
                private set

            fun setOldMarketPid(param: String?) = this.apply {
                oldMarketPid = param
            }

            var iapPayload: String? = null
                private set

            fun setIapPayload(param: String?) = this.apply {
                iapPayload = param
            }

            var offerToken: String? = null
                private set

            fun setOfferToken(param: String?) = this.apply {
                offerToken = param
            }

            fun build() = IAPV4PurchaseParam(
                marketPid, oldMarketPid, iapPayload, offerToken
            )

            /**
             * Parse failures are swallowed by runCatching and leave the builder unchanged.
             * optString returns an empty string for absent keys, so output from toJson fed back
             * here gives empty strings where the original fields were null.
             */
            fun setFromJson(source: String) = this.apply {
                runCatching {
                    JSONObject(source).also {
                        marketPid = it.optString("marketPid")
                        oldMarketPid = it.optString("oldMarketPid")
                        iapPayload = it.optString("iapPayload")
                        offerToken = it.optString("offerToken")
                    }
                }
            }
        }
    }

    /**
     * The market list is null in the missing-module fallback of marketConnect and
     * showMarketSelection.
     */
    interface IAPV4MarketInfoListener {
        fun onIAPV4MarketInfo(
            result: ResultAPI,
            iapV4TypeList: ArrayList<IAPV4Type>?
        )
    }

    /**
     * A fun interface, so Kotlin callers can pass a lambda. The receipt is null in every
     * missing-module fallback in this object.
     */
    fun interface IAPV4PurchaseListener {
        fun onIAPV4Purchase(
            result: ResultAPI,
            iapV4Receipt: IAPV4Receipt?
        )
    }

    interface IAPV4TransactionFinishListener {
        fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String)
    }

    /**
     * In this object's fallback the two lists pair by index, except when marketPidList is empty.
     */
    interface IAPV4TransactionMultiFinishListener {
        fun onIAPV4TransactionMultiFinish(resultList: ArrayList<ResultAPI>, marketPidList: ArrayList<String>)
    }

    /**
     * The receipt list is null, not empty, in the missing-module fallback.
     */
    interface IAPV4RestoreListener {
        fun onIAPV4Restore(
            result: ResultAPI,
            iapv4ReceiptList: ArrayList<IAPV4Receipt>?
        )
    }

    /**
     * A fun interface, so Kotlin callers can pass a lambda. The fallbacks send a null list and a
     * balance of 0.
     */
    fun interface IAPV4ProductInfoListener {
        fun onIAPV4ProductInfo(
            result: ResultAPI,
            iapV4ProductList: ArrayList<IAPV4Product>?,
            balance: Int
        )
    }

    /**
     * marketPid is null in the missing-module fallback.
     */
    interface IAPV4CheckPromotePurchaseListener {
        fun onIAPV4CheckPromotePurchase(
            result: ResultAPI,
            marketPid: String?
        )
    }

    /**
     * balance is 0 in the missing-module fallback of getBalanceInfo and showCharge.
     */
    interface IAPV4BalanceInfoListener {
        fun onIAPV4Balance(
            result: ResultAPI,
            balance: Int
        )
    }
}
