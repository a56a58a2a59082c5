package com.galvivo

import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.provider.attributes.AnalyticsAttributes
import com.galvivo.base.DataModel
import com.galvivo.logger.LoggerImpl
import java.text.NumberFormat
import org.json.JSONObject

/**
 * 분석 로그 전송, 3rd-party 트래커 이벤트, 광고 매출 및 동의 모드(Consent Mode) 관련 API 제공
 */
object Analytics {
    @JvmStatic
    val TAG = "Analytics"

    /**
     * 인앱 결제 매출 정보. price is the price as formatted for the device's locale.
     */
    class AnalyticsRevenue : DataModel() {
        var productType: String = ""
        var price: String = ""
        var currency: String? = null
        var title: String? = null
        var pid: String? = null
        var description: String? = null
        var refId: String? = null
        var itemCount: Int = 1
        var amountMicros: Long = 0
        var formattedString: String = ""

        /**
         * [price] read back in the device's locale; when it does not parse, [amountMicros] in units.
         */
        fun getPriceDouble(): Double =
            runCatching { NumberFormat.getInstance().parse(price)?.toDouble() }.getOrNull() ?: (amountMicros / 1_000_000.0)

        /** The whole purchase: the unit price times [itemCount]. */
        val revenue: Double
            get() = getPriceDouble() * itemCount

        override fun toString(): String =
            "AnalyticsRevenue(productType=$productType, price=$price, currency=$currency, title=$title, pid=$pid, " +
                "itemCount=$itemCount, amountMicros=$amountMicros, refId=$refId)"
    }

    /**
     * 광고 매출 정보. The constructor's parameter order is relied on by the ad-kit bridge.
     */
    class AnalyticsAdRevenue(
        var revenue: Double,
        var adPlatform: String,
        var adUnitId: String,
        var adType: String,
        var adPlacement: String,
        var currency: String,
    ) : DataModel() {
        override fun toString(): String =
            "AnalyticsAdRevenue(revenue=$revenue, adPlatform=$adPlatform, adUnitId=$adUnitId, adType=$adType, " +
                "adPlacement=$adPlacement, currency=$currency)"
    }

    /**
     * 동의 모드 화면 구성: a title, one form per tracker (the main form, providerName "main", gates the
     * others) and the privacy policy URL.
     */
    class ConsentMode(
        var title: String,
        var formList: List<ConsentForm>,
        var privacyPolicy: String,
    ) : DataModel() {

        /**
         * One row of the screen. The main form has only the data-usage consent.
         * @param retentionPeriod days a given consent stays valid; 0 keeps it without end
         */
        class ConsentForm(
            var providerName: String,
            var retentionPeriod: Int,
            var dataUsageTitle: String,
            var dataUsageDescription: String,
            var personalizationTitle: String = "",
            var personalizationDescription: String = "",
            var consentStatus: ConsentStatus = ConsentStatus(providerName),
        ) : DataModel() {
            val isMainForm: Boolean
                get() = providerName == MAIN_FORM
        }

        /**
         * What the user consented to for one provider, and until when.
         */
        class ConsentStatus(var providerName: String) : DataModel() {
            var isGrantedDataUsage: Boolean = false
                private set
            var isGrantedPersonalization: Boolean = false
                private set

            /** When the consent was given (ms since the epoch), 0 before [consent]. */
            var consentTime: Long = 0
            /** When the consent runs out (ms since the epoch), 0 for never. */
            var expireTime: Long = 0

            fun isGrantedAll() = isGrantedDataUsage && isGrantedPersonalization

            fun grantDataUsage() { isGrantedDataUsage = true }
            fun denyDataUsage() { isGrantedDataUsage = false }
            fun grantPersonalization() { isGrantedPersonalization = true }
            fun denyPersonalization() { isGrantedPersonalization = false }

            /**
             * Stamps the consent as given now, valid for [retentionPeriod] days (0: no end).
             */
            fun consent(retentionPeriod: Int) {
                consentTime = System.currentTimeMillis()
                expireTime = if (retentionPeriod > 0) consentTime + retentionPeriod * 86_400_000L else 0
            }

            val isExpired: Boolean
                get() = consentTime == 0L || (expireTime != 0L && expireTime < System.currentTimeMillis())

            fun toJson(): JSONObject = JSONObject()
                .put("providerName", providerName)
                .put("isGrantedDataUsage", isGrantedDataUsage)
                .put("isGrantedPersonalization", isGrantedPersonalization)
                .put("consentTime", consentTime)
                .put("expireTime", expireTime)

            override fun toString(): String = toJson().toString()

            companion object {
                fun fromJson(json: JSONObject) = ConsentStatus(json.optString("providerName")).apply {
                    isGrantedDataUsage = json.optBoolean("isGrantedDataUsage")
                    isGrantedPersonalization = json.optBoolean("isGrantedPersonalization")
                    consentTime = json.optLong("consentTime")
                    expireTime = json.optLong("expireTime")
                }
            }
        }

        companion object {
            const val MAIN_FORM = "main"
        }
    }

    /**
     * 동의 모드 화면이 닫힐 때 결과와 각 provider 의 동의 상태를 전달 받는 Listener
     */
    fun interface ConsentModeListener {
        fun onConsentModeDismissed(result: ResultAPI, statusList: List<ConsentMode.ConsentStatus>)
    }

    /**
     * 분석 로그 1건 전송 (queued; false when the queue is full)
     */
    @JvmStatic
    fun sendAnalyticsLog(logData: Map<String, Any>): Boolean {
        LoggerImpl.apiCalledLog(TAG, String.format("logData = %s", logData))
        return AnalyticsImpl.sendAnalyticsLog(logData).also { LoggerImpl.apiReturnLog(TAG, it.toString()) }
    }

    @JvmStatic
    fun sendAnalyticsLog(logData: JSONObject): Boolean {
        LoggerImpl.apiCalledLog(TAG, String.format("logData = %s", logData))
        return AnalyticsImpl.sendAnalyticsLog(logData).also { LoggerImpl.apiReturnLog(TAG, it.toString()) }
    }

    /**
     * 3rd-party 트래커로 이벤트 전송
     */
    @JvmStatic
    fun sendEvent(eventName: String) {
        LoggerImpl.apiCalledLog(TAG, String.format("eventName = %s", eventName))
        AnalyticsImpl.sendEvent(eventName)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 속성을 포함한 이벤트 전송
     */
    @JvmStatic
    fun sendEventWithAttributes(eventName: String, attributes: AnalyticsAttributes) {
        LoggerImpl.apiCalledLog(TAG, String.format("eventName = %s, attributes = %s", eventName, attributes.toJson()))
        AnalyticsImpl.sendEventWithAttributes(eventName, attributes.toJson())
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 광고 매출 이벤트 전송
     */
    @JvmStatic
    fun sendAdRevenueEvent(analyticsAdRevenue: AnalyticsAdRevenue) {
        LoggerImpl.apiCalledLog(TAG, String.format("analyticsAdRevenue = %s", analyticsAdRevenue))
        AnalyticsImpl.sendAdRevenueEvent(analyticsAdRevenue)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 트래커 사용 여부 설정 (name: "AppsFlyer", "Adjust", ...)
     */
    @JvmStatic
    fun setEnableTracker(name: String, isEnable: Boolean) {
        LoggerImpl.apiCalledLog(TAG, String.format("name = %s, isEnable = %s", name, isEnable))
        AnalyticsImpl.setEnableProvider(name, isEnable)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 동의 모드 화면 노출. A null [consentMode] shows the forms of the trackers the app has.
     */
    @JvmStatic
    fun showConsentMode(consentMode: ConsentMode?, listener: ConsentModeListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("consentMode = %s, listener = %s", consentMode, listener))
        AnalyticsImpl.showConsentMode(consentMode, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 동의가 필요한 경우에만 동의 모드 화면 노출 (a screen shown this way cannot be closed without
     * consenting); otherwise the stored consent is reported.
     */
    @JvmStatic
    fun showConsentModeIfRequire(checkCmp: Boolean, consentMode: ConsentMode?, listener: ConsentModeListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("checkCmp = %s, consentMode = %s, listener = %s", checkCmp, consentMode, listener))
        AnalyticsImpl.showConsentModeIfRequire(checkCmp, consentMode, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * provider 에 반영된 동의 값 (ad_storage, ad_user_data, ad_personalization, analytics_storage)
     */
    @JvmStatic
    fun getConsent(providerName: String): Map<String, String> {
        LoggerImpl.apiCalledLog(TAG, String.format("providerName = %s", providerName))
        return AnalyticsImpl.getConsent(providerName).also { LoggerImpl.apiReturnLog(TAG, it.toString()) }
    }

    /**
     * 한 번에 전송할 로그 개수. Read when the log sender starts, so set it before setup.
     */
    @JvmStatic
    fun setSendLimit(limit: Int) {
        LoggerImpl.apiCalledLog(TAG, String.format("limit = %s", limit))
        AnalyticsImpl.analyticsSendLimit = limit
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 대기열에 쌓을 수 있는 최대 로그 개수
     */
    @JvmStatic
    fun setMaxQueueSize(size: Int) {
        LoggerImpl.apiCalledLog(TAG, String.format("size = %s", size))
        AnalyticsImpl.analyticsQueueLimit = size
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 로그 전송 주기 (초)
     */
    @JvmStatic
    fun setSendCycleSeconds(seconds: Float) {
        LoggerImpl.apiCalledLog(TAG, String.format("seconds = %s", seconds))
        AnalyticsImpl.analyticsSendCycleSeconds = seconds
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 전송되지 않고 남아있는 로그 개수
     */
    @JvmStatic
    fun getRemainAnalyticsLogCount(): Int {
        LoggerImpl.apiCalledLog(TAG, "")
        return AnalyticsImpl.remainAnalyticsLogCount().also { LoggerImpl.apiReturnLog(TAG, it.toString()) }
    }
}
