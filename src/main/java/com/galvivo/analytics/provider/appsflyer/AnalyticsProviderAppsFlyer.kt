/*
 * Bridges the app's analytics calls to the AppsFlyer SDK. init loads the event-name table into
 * providerEvent, exits early if no dev key is found, then sets shared additional data and
 * initialises and starts the SDK. sendEvent and sendEventWithAttributes translate hive event names
 * through providerEvent and do nothing while it is empty, whereas revenue and ad-revenue events
 * bypass that table. globalParams is shared state: init seeds it, onChangeProperty adds to it, and
 * each time the whole map is pushed to the SDK as additional data.
 */
package com.galvivo.analytics.provider.appsflyer

import android.content.Context
import android.content.Intent
import android.util.Log
import com.appsflyer.AppsFlyerConsent
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.galvivo.Analytics
import com.galvivo.HiveActivity
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.HiveKeys
import com.galvivo.logger.LoggerImpl
import org.json.JSONArray
import org.json.JSONObject

object AnalyticsProviderAppsFlyer : AnalyticsProviderAdapter(AnalyticsProviderType.APPSFLYER) {
    private const val KEY_event = "event"
    private const val KEY_events = "events"
    private const val KEY_key = "@key"
    private const val KEY_name = "@name"
    private const val KEY_value = "@value"

    private val KEY: String by lazy {
        Configuration.appsflyerKey.takeIf { it.isNotBlank() } ?: providerJsonObject.optString(KEY_key, "")
    }

    private val events: JSONArray by lazy {
        val elements = providerJsonObject.optJSONObject(KEY_events)
        elements?.optJSONArray(KEY_event)
            ?: JSONArray().apply {
                elements?.optJSONObject(KEY_event)?.let {
                    put(it)
                }
            }
    }

    /**
     * Persists across calls, so every resend carries keys set earlier by init or onChangeProperty.
     */
    private val globalParams = HashMap<String, Any>()

    override fun init(did: String?, analyticsId: String?, onCreateIntent: Intent?): Boolean {
        // Runs before the key check, so mappings are loaded even when init returns false.
        setProviderEventData()

        if (KEY.isBlank()) {
            Log.i("HIVE", "AppsFlyer key empty ")
            return false
        }

        val context = HiveCoreInitializer.initContext
        // All callback bodies are empty, so conversion and attribution results are received but
        // not used.
        val eventReceiver = object : AppsFlyerConversionListener {
            override fun onConversionDataSuccess(data: MutableMap<String, Any>?) {
            }

            override fun onConversionDataFail(error: String?) {
            }

            override fun onAppOpenAttribution(data: MutableMap<String, String>?) {
            }

            override fun onAttributionFailure(error: String?) {
            }
        }

        globalParams.apply {
            // did and analyticsId are added only when non-null; a null leaves any value from an
            // earlier call in place.
            did?.run { put(HiveKeys.KEY_did.value, this) }
            analyticsId?.run { put(HiveKeys.KEY_analyticsId.value, this) }

            put(HiveKeys.KEY_serverId.value, Configuration.serverId)
            put(HiveKeys.KEY_hiveCountry.value, Configuration.hiveCountry)
            put(HiveKeys.KEY_appId.value, Configuration.appId)
        }.also {
            LoggerImpl.d("[${this::class.java.simpleName}] init globalParams : ${it}")
            AppsFlyerLib.getInstance().setAdditionalData(it)
        }

        AppsFlyerLib.getInstance().init(KEY, eventReceiver, context.applicationContext)

        // The SDK is only started here when an activity has been recorded; otherwise it is
        // initialised but not started by this method.
        if (HiveActivity.isActivityInitialized) {
            AppsFlyerLib.getInstance().start(HiveActivity.recentActivity.application)
        }
        AppsFlyerLib.getInstance().logEvent(context, null, null)

        // runCatching keeps a failure while reading sdkVersion from aborting init.
        kotlin.runCatching {
            LoggerImpl.d("HIVE", "[${this::class.java.simpleName}] init version: " + AppsFlyerLib.getInstance().sdkVersion)
        }

        // Passes the stored FCM registration id, or an empty string when none is stored, as the
        // uninstall-tracking token.
        AppsFlyerLib.getInstance().updateServerUninstallToken(context.applicationContext, Property.INSTANCE.getValue("push.regid_fcm", ""))
        return true
    }

    /**
     * Send analytics event
     * @param eventName hiveEvent name
     */
    override fun sendEvent(eventName: String) {
        // Names without a mapping are dropped silently. Example: with "login" mapped to
        // "af_login", sendEvent("login") logs "af_login" and sendEvent("x") logs nothing.
        if (isEnable && providerEvent.isNotEmpty()) {
            providerEvent[eventName]?.let {
                AppsFlyerLib.getInstance().logEvent(HiveCoreInitializer.initContext, it, null)
            }
        }
    }

    /**
     * Send analytics event with custom attributes
     * Only the values under the customAttributes key are sent.
     * @param eventName event name
     * @param attributes event attributes
     */
    override fun sendEventWithAttributes(eventName: String, attributes: JSONObject) {
        if (isEnable && providerEvent.isNotEmpty()) {
            providerEvent[eventName]?.let {
                val dataMap = Android.jsonToMap(attributes.optJSONObject("customAttributes"))
                LoggerImpl.d("[${this::class.java.simpleName}] sendEventWithAttributes eventName : $eventName, original attributes :  $attributes, customAttributes : $dataMap")
                AppsFlyerLib.getInstance()
                    .logEvent(HiveCoreInitializer.initContext, it, dataMap)
            }
        }
    }

    /**
     * Send purchase event with revenue data
     * @param eventName event name
     * @param analyticsRevenue event data
     * @see Analytics.AnalyticsRevenue
     */
    override fun sendRevenueEvent(eventName: String, analyticsRevenue: Analytics.AnalyticsRevenue) {
        // Ignores eventName and providerEvent and always logs "af_purchase"; optional fields are
        // added only when non-null, while price, quantity and revenue are always present.
        if (isEnable) {
            val map = mutableMapOf<String, Any>().apply {
                put("af_price", analyticsRevenue.getPriceDouble())
                analyticsRevenue.currency?.let {
                    put("af_currency", it)
                }
                put("af_quantity", analyticsRevenue.itemCount)
                analyticsRevenue.description?.let {
                    put("af_content", it)
                }
                analyticsRevenue.refId?.let {
                    put("af_receipt_id", it)
                }
                analyticsRevenue.pid?.let {
                    // The product id is stored under both keys.
                    put("custsom_product_id", it)
                    put("custom_product_id", it)
                }
                analyticsRevenue.title?.let {
                    put("af_content_type", it)
                }
                put("af_revenue", analyticsRevenue.revenue)
            }

            AppsFlyerLib.getInstance().logEvent(HiveCoreInitializer.initContext, "af_purchase", map)
        }
    }

    /**
     * Send analytics event with AnalyticsAdRevenue data
     * @param analyticsAdRevenue event data
     * @see Analytics.AnalyticsAdRevenue
     */
    override fun sendAdRevenueEvent(analyticsAdRevenue: Analytics.AnalyticsAdRevenue) {
        if (isEnable) {
            // Ad revenue goes through sendAdRevenue as a custom mediation and bypasses the
            // providerEvent mapping.
            val eventData = mapOf<String, Any>(
                "monetization_network" to analyticsAdRevenue.adPlatform,
                "mediation_network" to "custom_mediation",
                "currency" to analyticsAdRevenue.currency,
                "revenue" to analyticsAdRevenue.revenue,
            )

            val additionalParam = mapOf(
                "country" to Configuration.hiveCountry,
                "ad_unit" to analyticsAdRevenue.adUnitId,
                "ad_type" to analyticsAdRevenue.adType,
                "placement" to analyticsAdRevenue.adPlacement,
            )

            // On a duplicate key the right-hand map would win; the two maps here share no key.
            AppsFlyerLib.getInstance().sendAdRevenue(HiveCoreInitializer.initContext, eventData + additionalParam)
        }
    }

    /**
     * Set custom user id in provider analytics sdk
     * @param userId custom user id
     */
    override fun setCustomUserId(userId: String?) {
        // Null or blank ids clear the customer user id instead of sending an empty string.
        if (userId.isNullOrBlank()) {
            AppsFlyerLib.getInstance().setCustomerUserId(null)
        } else {
            AppsFlyerLib.getInstance().setCustomerUserId(userId)
        }
    }

    override fun setConsent(settings: Map<String, String>) {
        // Any value other than exactly "granted", including a missing key, counts as no consent,
        // and the result is always built as a GDPR user.
        val hasUserConsent = settings["ad_user_data"] == "granted"
        val hasPersonalization = settings["ad_personalization"] == "granted"

        val appsConsent = AppsFlyerConsent.forGDPRUser(hasUserConsent, hasPersonalization)
        LoggerImpl.d("[${this::class.java.simpleName}] setConsent : $appsConsent")
        AppsFlyerLib.getInstance().setConsentData(appsConsent)
    }

    /**
     * Any key overwrites an entry of the same name, including those seeded by init.
     */
    override fun onChangeProperty(key: String, value: String) {
        globalParams.apply {
            put(key, value)
        }.also {
            AppsFlyerLib.getInstance().setAdditionalData(it)
        }
    }

    override fun onReferrerReceive(context: Context, intent: Intent) {
        // ignore
    }

    private fun setProviderEventData() {
        for (i in 0..<events.length()) {
            events.optJSONObject(i)?.run {
                try {
                    val key = getString(KEY_name)
                    val event = getString(KEY_value)
                    if (key.isNotBlank() && event.isNotBlank()) {
                        providerEvent[key] = event
                    }
                } catch (_: Exception) {
                }
            }
        }
    }
}
