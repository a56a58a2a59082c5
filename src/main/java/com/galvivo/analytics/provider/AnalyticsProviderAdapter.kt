/*
 * Keeps one registry of analytics provider adapters, one per provider type, and fans each app
 * event, lifecycle call or setting out to the registered adapters. Each subclass adds itself to
 * the shared map when it is constructed, and the companion's broadcast methods then loop over that
 * map. Initialization, referrer delivery and consent go through AnalyticsModule's instances
 * instead. The launch intent must be stored through onCreate before initializeProviders, or init
 * receives null. Each adapter reads its own section of the Hive config lazily and tracks its
 * enabled and under-13 flags.
 */
package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import android.util.Log
import com.galvivo.Analytics
import com.galvivo.analytics.AnalyticsModule
import com.galvivo.base.Android
import com.galvivo.standalone.HiveLifecycle
import java.util.Locale
import org.json.JSONObject

@Suppress("UNUSED_PARAMETER")
abstract class AnalyticsProviderAdapter(val providerType: AnalyticsProviderType) {

    /**
     * The value strings are the names matched case-insensitively against config keys and against
     * the names passed to setConsent and setEnableProvider.
     */
    enum class AnalyticsProviderType(val value: String) {
        ADJUST("Adjust"),
        APPSFLYER("AppsFlyer"),
        SINGULAR("Singular"),
        FIREBASE("Firebase"),
        AIRBRIDGE("Airbridge")
    }

    /**
     * Set from the return value of init during initializeProviders, and overwritten later by
     * setEnableTracker.
     */
    var isEnable = false
    /**
     * Only ever set to true here, by trackUnder13; nothing in this class resets it.
     */
    var isTrackUnder13 = false

    /**
     * Resolved once, on first access, so config providers loaded or changed after that are not
     * seen by this adapter.
     */
    val providerJsonObject: JSONObject by lazy { getProviderFromHiveConfig() }
    val providerEvent = mutableMapOf<String, String>()

    /**
     * Runs during superclass construction, before subclass fields are set; a second adapter of the
     * same type replaces the first in the map.
     */
    init {
        providerMap[providerType] = this
    }

    companion object {

        /**
         * Every broadcast below reaches only adapters constructed so far, and iterates in HashMap
         * order, not enum order.
         */
        private val providerMap = HashMap<AnalyticsProviderType, AnalyticsProviderAdapter>()

        private var createIntent: Intent? = null

        private fun findClassForName(name: String): Boolean {
            return try {
                Class.forName(name)
                true
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Comes from AnalyticsModule, not providerMap, so it may return an adapter that has not
         * been registered yet, or null if the module has no provider of that type.
         */
        fun getInstance(providerType: AnalyticsProviderType): AnalyticsProviderAdapter? {
            return AnalyticsModule.getProvider(providerType)?.getProviderModuleInstance()
        }

        /**
         * Visits every enum type; types without a module instance are skipped, and each found
         * adapter's isEnable becomes whatever its init reports.
         */
        fun initializeProviders(did: String?, analyticsId: String?) {

            AnalyticsProviderType.values().forEach {
                getInstance(it)?.let { instance ->
                    instance.isEnable = instance.init(did, analyticsId, createIntent)
                }
            }
        }

        fun onChangeProperty(key: String, value: String) {
            providerMap.values.forEach {
                it.onChangeProperty(key, value)
            }
        }

        /**
         * Only stores the intent for a later initializeProviders; it is not forwarded to adapters.
         */
        fun onCreate(intent: Intent?) {
            createIntent = intent
        }

        fun onNewIntent(intent: Intent?) {

            providerMap.values.forEach {
                it.onNewIntent(intent)
            }
        }

        fun onPaused() {

            providerMap.values.forEach {
                it.onPause()
            }
        }

        fun onReferrerReceives(context: Context, intent: Intent) {

            AnalyticsProviderType.values().forEach {
                getInstance(it)?.onReferrerReceive(context, intent)
            }
        }

        fun onResumed() {

            providerMap.values.forEach {
                it.onResume()
            }
        }

        fun sendAdRevenueEvents(analyticsAdRevenue: Analytics.AnalyticsAdRevenue) {

            providerMap.values.forEach {
                it.sendAdRevenueEvent(analyticsAdRevenue)
            }
        }

        fun sendAdStandardEvents(adData: JSONObject) {
            // Lowercasing makes matching case-insensitive: "AdImpression" becomes "adimpression"
            // and maps to AD_IMPRESSION, while both "AdClick" and "click" map to AD_CLICK.
            val eventType = when (adData.optString("eventType").lowercase(Locale.ROOT)) {
                "adclick" -> StandardEventType.AD_CLICK
                "click" -> StandardEventType.AD_CLICK
                "adimpression" -> StandardEventType.AD_IMPRESSION
                else -> null
            }

            when (eventType) {
                // An absent or unrecognized type only logs a warning, and no adapter is called.
                null -> Log.w("Hive", "[AnalyticsProviderAdapter] sendAdStandardEvents event type is 'NONE'.")
                else -> {

                    // The whole adData object, eventType key included, is converted and passed as
                    // attributes.
                    val map = Android.jsonToMap(adData)
                    providerMap.values.forEach {
                        it.sendAdStandardEvent(eventType, map)
                    }
                }
            }
        }

        fun sendEventWithAttributes(eventName: String, attributes: JSONObject) {

            providerMap.values.forEach {
                it.sendEventWithAttributes(eventName, attributes)
            }
        }

        fun sendEvents(eventName: String) {

            providerMap.values.forEach {
                it.sendEvent(eventName)
            }
        }

        fun sendRevenueEvents(eventName: String, analyticsRevenue: Analytics.AnalyticsRevenue) {

            providerMap.values.forEach {
                it.sendRevenueEvent(eventName, analyticsRevenue)
            }
        }

        fun sendStandardEvents(standardEventType: StandardEventType, customAttribute: Map<String, Any?>? = null) {

            providerMap.values.forEach {
                it.sendStandardEvent(standardEventType, customAttribute)
            }
        }

        fun sendStandardRevenueEvents(standardEventType: StandardEventType, analyticsRevenue: Analytics.AnalyticsRevenue) {

            providerMap.values.forEach {
                it.sendStandardRevenueEvent(standardEventType, analyticsRevenue)
            }
        }

        fun setAgeGateUnder13() {

            providerMap.values.forEach {
                it.trackUnder13()
            }
        }

        fun setConsent(providerName: String, settings: Map<String, String>) {

            // Matches by lowercasing both names with Locale.ROOT, so "appsflyer" selects
            // APPSFLYER; an unknown name does nothing.
            AnalyticsProviderType.values().find {
                it.value.lowercase(Locale.ROOT) == providerName.lowercase(Locale.ROOT)
            }?.let {
                getInstance(it)?.setConsent(settings)
            }
        }

        fun setCustomUserId(userId: String?) {

            providerMap.values.forEach {
                it.setCustomUserId(userId)
            }
        }

        fun setEnableProvider(providerName: String, isEnable: Boolean) {

            // Unlike setConsent, this looks up providerMap, so a provider that was never
            // constructed is silently ignored.
            AnalyticsProviderType.values().find {
                it.value.equals(providerName, ignoreCase = true)
            }?.let {
                providerMap[it]?.setEnableTracker(isEnable)
            }
        }
    }

    open fun getProviderFromHiveConfig(): JSONObject {
        // Returns the section under the first key equal to the provider name ignoring case, for
        // example "adjust" for ADJUST; a null provider list, no match or any exception yields an
        // empty JSONObject.
        HiveLifecycle.hiveConfigProviders?.let { providers ->
            try {
                providers.keys().forEach { key ->
                    if (key.equals(providerType.value, ignoreCase = true)) {
                        return providers.getJSONObject(key)
                    }
                }
            } catch (e: Exception) {
                // fall back to an empty config
            }
        }
        return JSONObject()
    }

    /**
     * Its Boolean result becomes isEnable; onCreateIntent is whatever onCreate stored, or null.
     */
    abstract fun init(did: String?, analyticsId: String?, onCreateIntent: Intent?): Boolean
    open fun onChangeProperty(key: String, value: String) {}
    open fun onNewIntent(intent: Intent?) {}
    open fun onPause() {}
    abstract fun onReferrerReceive(context: Context, intent: Intent)
    open fun onResume() {}
    abstract fun sendAdRevenueEvent(analyticsAdRevenue: Analytics.AnalyticsAdRevenue)
    open fun sendAdStandardEvent(standardEventType: StandardEventType, attributes: Map<String, Any?>? = null) {}
    abstract fun sendEvent(eventName: String)
    abstract fun sendEventWithAttributes(eventName: String, attributes: JSONObject)
    abstract fun sendRevenueEvent(eventName: String, analyticsRevenue: Analytics.AnalyticsRevenue)
    open fun sendStandardEvent(standardEventType: StandardEventType, attributes: Map<String, Any?>? = null) {}
    open fun sendStandardRevenueEvent(standardEventType: StandardEventType, analyticsRevenue: Analytics.AnalyticsRevenue) {}
    open fun setConsent(settings: Map<String, String>) {}
    open fun setCustomUserId(userId: String?) {}
    /**
     * The default only flips the flag, so subclasses that must stop a tracker override this.
     */
    open fun setEnableTracker(enable: Boolean) {
        isEnable = enable
    }
    open fun trackUnder13() {
        isTrackUnder13 = true
    }

    /**
     * NONE is never produced by sendAdStandardEvents, which uses null for unknown types.
     */
    enum class StandardEventType(val value: String) {
        SIGN_IN("SignIn"),
        SIGN_OUT("SignOut"),
        PURCHASE_START("PurchaseStart"),
        PURCHASE_FINISH("PurchaseFinish"),
        PURCHASE_CANCELED("PurchaseCanceled"),
        SUBSCRIBE("Subscribe"),
        AD_IMPRESSION("AdImpression"),
        AD_CLICK("AdClick"),
        REVIEW("Review"),
        SHARE("Share"),
        NONE("None")
    }
}
