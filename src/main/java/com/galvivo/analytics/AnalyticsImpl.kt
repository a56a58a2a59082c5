/*
 * Acts as the single entry point for analytics: it starts the log transfer and third-party
 * providers, keeps per-provider consent, decides whether a start counts as install, update or
 * plain open, and builds JSON logs for many SDK events. Almost every public method either forwards
 * straight to AnalyticsProviderAdapter or builds a JSONObject and hands it to AnalyticsLogTransfer
 * through sendAnalyticsHiveLog. Consent is stored in Property.INSTANCE under one key per provider,
 * as a Java-serialized map encoded to Base64 and then to hex. The isInitialize flag is shared
 * state: before initialize finishes, consent is only stored and transfer-ready changes are
 * dropped.
 */
package com.galvivo.analytics

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.galvivo.Analytics
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Platform
import com.galvivo.core.Response
import com.galvivo.core.StringUtil
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveAnalytics
import com.galvivo.module.interfaces.analytics.ConsentMode
import com.galvivo.standalone.HiveLifecycle
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

object AnalyticsImpl : HiveAnalytics {

    /**
     * Becomes true only at the very end of initialize, after the install/update check. setConsent
     * and setTransferReadyState test it, so calls made while initialize is still running take the
     * not-yet-initialized path.
     */
    private var isInitialize = false

    /**
     * Runs once; later calls return at once, even with a different did or analyticsId. The log
     * transfer starts first. Unless the under-13 age gate is on, providers are then created and
     * given stored consent. With the gate on, no provider is started and no stored consent is
     * pushed, but the install/update/open events are still passed to sendEvent.
     */
    fun initialize(did: String?, analyticsId: String?) {
        if (isInitialize) {
            return
        }

        AnalyticsLogTransfer.initialize()

        if (!Configuration.ageGateU13) AnalyticsProviderAdapter.initializeProviders(did, analyticsId)
        // Consent saved earlier is applied to the started providers.
        if (!Configuration.ageGateU13) setConsentToProviders()

        // Runs only after provider setup and stored consent, so the events it sends reach the
        // adapter after those steps.
        sendInstallOrUpdate()

        isInitialize = true
    }

    fun setCustomUserId(vid: String?) {
        AnalyticsProviderAdapter.setCustomUserId(vid)
    }

    // 동의 항목에 대한 3rd별 반영하는 부분
    private fun consentTrackingTool(statusList: List<Analytics.ConsentMode.ConsentStatus>) {
        // Every consent key starts as "denied". Each status below works on its own copy, so one
        // provider's grants never leak into another provider's map.
        val consent = mutableMapOf(
            "ad_storage" to "denied",
            "ad_user_data" to "denied",
            "ad_personalization" to "denied",
            "analytics_storage" to "denied"
        )
        // mainCheck 에 따라서 하위 3rd 동의 여부가 반영 시킬 범위 체크
        statusList.find { it.providerName == "main" }?.let { mainCheck ->
            // 미동의 되면 하위 리스트 모두 미동의처리 하고 설정값 설정하는 부분 까지 종료 처리
            if (!mainCheck.isGrantedDataUsage) {
                // A "main" entry whose data usage is refused overrides everything: all four keys
                // are denied for every provider type, and no per-provider status is looked at.
                AnalyticsProviderAdapter.AnalyticsProviderType.values().forEach {
                    AnalyticsImpl.setConsent(it.value, consent)
                }
                return
            }
        }

        // Example: a status with data usage granted and personalization refused yields ad_storage,
        // ad_user_data and analytics_storage granted, but ad_personalization denied.
        // Personalization alone grants only ad_personalization.
        statusList.forEach { status ->
            // provider 별로 기본값을 복사하여 사용
            val mappedConsent = mutableMapOf<String, String>()
            mappedConsent.putAll(consent)
            if (status.isGrantedDataUsage) {
                mappedConsent["ad_storage"] = "granted"
                mappedConsent["ad_user_data"] = "granted"
                mappedConsent["analytics_storage"] = "granted"
            }
            if (status.isGrantedPersonalization) {
                mappedConsent["ad_personalization"] = "granted"
            }
            // Names are matched case-insensitively, and "google" maps to the Firebase provider.
            // "main" and any other unknown name fall into the empty branch and change nothing.
            // Each match goes through setConsent, so the map is stored and, after initialize, also
            // forwarded.
            when (status.providerName.lowercase()) {
                "appsflyer" -> AnalyticsImpl.setConsent(AnalyticsProviderAdapter.AnalyticsProviderType.APPSFLYER.value, mappedConsent)
                "adjust" -> AnalyticsImpl.setConsent(AnalyticsProviderAdapter.AnalyticsProviderType.ADJUST.value, mappedConsent)
                "google" -> AnalyticsImpl.setConsent(AnalyticsProviderAdapter.AnalyticsProviderType.FIREBASE.value, mappedConsent)
                "airbridge" -> AnalyticsImpl.setConsent(AnalyticsProviderAdapter.AnalyticsProviderType.AIRBRIDGE.value, mappedConsent)
                "singular" -> AnalyticsImpl.setConsent(AnalyticsProviderAdapter.AnalyticsProviderType.SINGULAR.value, mappedConsent)
                else -> {
                }
            }
        }
    }

    /**
     * Returns the result of writeProperties on success. Returns false when either encoding step
     * yields null or anything throws, such as a map value that cannot be serialized.
     */
    private fun writeConsentSettings(settings: Map<String, String>, providerName: String? = null): Boolean {
        return try {
            // Without a provider name the shared key is used. With one, e.g. "adjust", the key
            // becomes analytics.consent_settings.adjust, which loadConsentSettings rebuilds the
            // same way.
            val key = if (!providerName.isNullOrBlank()) "analytics.consent_settings.${providerName}" else "analytics.consent_settings"
            val serialized = ByteArrayOutputStream()
            val objectStream = ObjectOutputStream(serialized)
            objectStream.writeObject(settings)
            val serializedBytes = serialized.toByteArray()

            // The serialized bytes are Base64-encoded and the result turned into a hex string, so
            // the stored value is plain text. loadConsentSettings undoes both steps in reverse
            // order.
            StringUtil.toBase64Encode(serializedBytes)?.also {
                StringUtil.toHexString(it)?.also { savedString ->
                    Property.INSTANCE.setValue(key, savedString)
                    return Property.INSTANCE.writeProperties()
                }
            }
            false
        } catch (t: Throwable) {
            LoggerImpl.w("[Analytics] writeConsentSettings failure : $t")
            false
        }
    }

    /**
     * Never throws. A missing key, a non-string value, a failed decode or a stored object that is
     * not a map all give an empty map, which callers treat as no saved consent.
     */
    private fun loadConsentSettings(providerName: String? = null): Map<String, String> {
        try {
            val key = if (!providerName.isNullOrBlank()) "analytics.consent_settings.${providerName}" else "analytics.consent_settings"
            (Property.INSTANCE.getValue(key) as? String)?.also { savedString ->
                StringUtil.toHexByteArray(savedString)?.also { bytes ->
                    StringUtil.toBase64Decode(bytes)?.also { savedBytes ->
                        val byteStream = ByteArrayInputStream(savedBytes)
                        val objectStream = ObjectInputStream(byteStream)
                        // Only the outer map type is checked at runtime; the String key and value
                        // types are assumed.
                        @Suppress("UNCHECKED_CAST")
                        return objectStream.readObject() as MutableMap<String, String>
                    }
                }
            }
            return mutableMapOf()
        } catch (t: Throwable) {
            LoggerImpl.w("[Analytics] loadConsentSettings failure : $t")
            return mutableMapOf()
        }
    }

    // 저장된 동의 설정을 각 provider 에 반영
    private fun setConsentToProviders() {
        // Builds the same lowercase name setConsent stores under, with Firebase read back as
        // "google". Each non-empty map is pushed straight to the adapter without being written
        // again.
        AnalyticsProviderAdapter.AnalyticsProviderType.values().forEach {
            val providerName = if (it.value == "Firebase") "google" else it.value.lowercase()
            // A provider with no saved consent keeps its default.
            getConsent(providerName).takeIf { settings -> settings.isNotEmpty() }?.let { settings ->
                AnalyticsProviderAdapter.setConsent(it.value, settings)
            }
        }
    }

    /**
     * Used both by callers and by consentTrackingTool. The boolean from writeConsentSettings is
     * ignored, so a failed write does not stop forwarding, and the settings map is passed on as
     * given.
     */
    fun setConsent(providerName: String, settings: Map<String, String>) {
        LoggerImpl.d("[Analytics] $providerName setConsent : $settings")
        try {
            // Settings are always persisted, even before initialization. They are forwarded to the
            // providers only once initialize has completed.
            // Kept under the name the consent forms and getConsent use ("google" for Firebase).
            writeConsentSettings(settings, if (providerName == AnalyticsProviderAdapter.AnalyticsProviderType.FIREBASE.value) "google" else providerName.lowercase())
            if (isInitialize) {
                AnalyticsProviderAdapter.setConsent(providerName, settings)
            }
        } catch (t: Throwable) {
            LoggerImpl.w("[Analytics] $providerName setConsent failure : $t")
        }
    }

    /**
     * Holds every funnel string already handed to sendAnalyticsHiveLog in this process. A funnel
     * that failed to parse can be tried again, but one that was sent is never sent twice.
     */
    private val usedFunnelStrings = hashSetOf<String>()
    /**
     * Each value is the section id sent in a user entry funnel log; e.g. SELECT_SERVER goes out as
     * sectionId 500.
     */
    enum class FunnelsTrack(val value: Int) {
        NEW_INSTALL(400),                   //	뉴 인스톨(New Install)
        SDK_BEGIN(401),                     //	SDK 진입
        PERMISSION_POPUP(410),              //	권한팝업
        NOTICE_POPUP(420),                  //	공지팝업
        AGREEMENT_POPUP(430),               //	약관동의
        SELECT_SERVER(500),                 //	서버선택,
        SERVER_MAINTENANCE_POPUP(600),      //	점검공지 팝업
        ADDITIONAL_DOWNLOAD(700),           //	추가다운로드
        ADDITIONAL_DOWNLOAD_COMPLETE(800),  //	추가다운로드 완료
        LOGIN(900),                         //	로그인
        PROMOTION_BANNER(1000),             //	프로모션 배너
    }

    /**
     * Event names passed to providers. INSTALL and UPDATE also make sendEvent send a
     * hive_first_open log.
     */
    enum class AnalyticsDefineEvent(val value: String) {
        OPEN("Open"),
        LOGIN("Login"),
        INSTALL("Install"),
        UPDATE("Update"),
        PURCHASE("Purchase"),
        TUTORIAL_COMPLETE("TutorialComplete"),
    }

    /**
     * The stored app version decides the case: none stored gives INSTALL, one unlike
     * Android.appVersion gives UPDATE, and an equal one gives OPEN. Example: stored "1.0" with
     * current "1.1" sends Update then Open and stores "1.1", so the next start sends only Open.
     */
    private fun sendInstallOrUpdate() {
        // A Property instance built from this class's simple name, not Property.INSTANCE where
        // consent is kept.
        val property = Property(this@AnalyticsImpl::class.java.simpleName)
        var sendType = AnalyticsDefineEvent.OPEN
        // The default "" makes a first run read as empty. The cast assumes any stored value is a
        // String.
        val appVer = property.getValue(HiveKeys.KEY_appVer.value, "") as String
        //  app ver 비교하여 install , update 로 분기
        if (appVer.isEmpty()) {
            sendType = AnalyticsDefineEvent.INSTALL // 설치
        } else if (appVer != Android.appVersion) {
            sendType = AnalyticsDefineEvent.UPDATE // 업데이트
        }

        //  전송 할 event 가 있는 경우 아래 실행
        if (sendType != AnalyticsDefineEvent.OPEN) {
            sendEvent(sendType.value)
            //  sent_time 업데이트 하기 위해 전송 시간 정보 수집
            val nowTimeString = runCatching {
                val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
                val calendar: Calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US)
                formatter.format(calendar.time)
            }.getOrDefault("")
            // The version, event type and time are saved only after the event has been passed to
            // sendEvent. writeProperties then writes all three together.
            property.setValue(HiveKeys.KEY_appVer.value, Android.appVersion ?: "")
            property.setValue(HiveKeys.KEY_recentlySentType.value, sendType.value)
            property.setValue(HiveKeys.KEY_sentTime.value, nowTimeString)
            property.writeProperties()
        }
        // Referrer forwarding and the Open event run on every initialization, whatever case was
        // chosen, so an install start sends both Install and Open.
        AnalyticsReferrerSender.sendToThirdParty(HiveCoreInitializer.initContext)
        sendEvent(AnalyticsDefineEvent.OPEN.value)
    }

    /**
     * Converts the enum to its numeric string with no option tag; e.g. LOGIN becomes "900".
     */
    fun sendUserEntryFunnelsLogs(funnelTrack: FunnelsTrack) {
        sendUserEntryFunnelsLogs(funnelTrack.value.toString())
    }

    /**
     * *
     *
     * @param funnelTrack hive로그 전송을 위한 funnel 값 (ex. "500");
     * @param optionTag tag3 로 함께 전송할 옵션 값
     */
    fun sendUserEntryFunnelsLogs(funnelTrack: String, optionTag: String? = null) {
        // Blank input, or a funnel already in usedFunnelStrings, returns without sending.
        // Deduplication is by string, so "500" and "0500" count as different entries even though
        // both send sectionId 500.
        if (funnelTrack.isBlank()) {
            return
        }
        if (usedFunnelStrings.contains(funnelTrack)) {
            return
        }
        try {
            val jsonObject = JSONObject()
            jsonObject.put(HiveKeys.KEY_category.value, "hive_user_entry_log")
            // toInt throws NumberFormatException for input such as "abc" or " 500". It is caught
            // below: nothing is sent and the string is not recorded.
            jsonObject.put(HiveKeys.KEY_sectionId.value, funnelTrack.toInt())
            // A null or blank tag is left out of the log instead of being sent empty.
            if (optionTag != null && optionTag.isNotBlank()) {
                jsonObject.put(HiveKeys.KEY_tag3.value, optionTag)
            }
            sendAnalyticsHiveLog(jsonObject)
            // Recorded whatever sendAnalyticsHiveLog returns, so a log it refuses is not sent
            // again on a later call.
            usedFunnelStrings.add(funnelTrack)
        } catch (e: JSONException) {
            if (Logger.logEnable) {
                e.printStackTrace()
            }
        } catch (e: NumberFormatException) {
            if (Logger.logEnable) {
                e.printStackTrace()
            }
        }
    }

    fun onCreate(intent: Intent?) {
        AnalyticsProviderAdapter.onCreate(intent)
    }

    fun onReferrerReceive(context: Context, intent: Intent) = AnalyticsProviderAdapter.onReferrerReceives(context, intent)

    /**
     * The activity argument is not passed on; only the intent reaches the adapter.
     */
    fun onNewIntent(activity: Activity, intent: Intent?) = AnalyticsProviderAdapter.onNewIntent(intent)

    /**
     * Providers resume first, then logs saved by the previous onPause are loaded back. onPause
     * does the reverse, pausing providers and then saving and clearing pending logs.
     */
    fun onResume(activity: Activity) {
        AnalyticsProviderAdapter.onResumed()
        AnalyticsLogTransfer.loadSavedLog()
    }

    override fun onPause(activity: Activity) {
        AnalyticsProviderAdapter.onPaused()
        AnalyticsLogTransfer.saveAndClearLog()
    }

    fun onChangeProperty(key: String, value: String) { AnalyticsProviderAdapter.onChangeProperty(key, value) }

    /**
     * Enable 상태에서 CCU 로그를 화면 상태에 따라서 전송 activate 를 사용해 주는 메서드이다
     */
    fun activateConCurrentUserLog() {
        // Nothing starts unless the uid or the vid is non-empty. With a user present, the CCU
        // sender starts only when Configuration.isCcuDeactivate is false.
        if ((HiveLifecycle.account.uid ?: "").isEmpty() && (HiveLifecycle.account.vid ?: "").isEmpty()) return    //  if not loggined
        if (!Configuration.isCcuDeactivate) AnalyticsCCUSender.onStart()
    }

    /**
     * CCU 로그를 일시적으로 미전송 하도록 하고 화면 상태에 따라서 deactivate 상태를 사용해 주는 메서드이다
     */
    fun deactivateConcurrentUserLog() {
        // Stops the CCU sender with no login or configuration check.
        AnalyticsCCUSender.onStop()
    }

    /**
     * Usage : send single analytics log to servers\
     * ex) Analytics.sendAnalyticsLog(mutableMapOf(Pair("category", "test")))
     *
     * @param logData (Map<String,Any>)
     * @return sending success value (Boolean)
     */
    fun sendAnalyticsLog(logData: Map<String, Any>): Boolean = AnalyticsLogTransfer.sendAnalyticsLog(logData)

    /**
     * Usage : send single analytics log to servers\
     * ex) Analytics.sendAnalyticsLog(JSONObject("{\"category\":\"test\"}"))
     *
     * @param logData (JSONObject)
     * @return sending success value (Boolean)
     */
    fun sendAnalyticsLog(logData: JSONObject): Boolean = AnalyticsLogTransfer.sendAnalyticsLog(logData)

    /**
     * Usage : send single analytics log to servers without reservation\
     * ex) Analytics.sendAnalyticsHiveLog(JSONObject("{\"category\":\"test\"}"))
     *
     * @param logData (JSONObject)
     * @return sending success value (Boolean)
     */
    fun sendAnalyticsHiveLog(logData: JSONObject): Boolean = AnalyticsLogTransfer.sendAnalyticsHiveLog(logData)

    fun setAgeGateU13() = AnalyticsProviderAdapter.setAgeGateUnder13()

    fun setTransferReadyState(readyFlag: Boolean) {
        // Ignored until initialize has completed, so a ready state set earlier is not kept.
        if (isInitialize) {
            AnalyticsLogTransfer.setSenderReadyState(readyFlag)
        }
    }

    // 남아있는 로그 개수를 반환한다
    fun remainAnalyticsLogCount(): Int = AnalyticsLogTransfer.remainLogCount()

    /**
     * Public mutable settings defaulting to 5, 50 and 1.0 seconds; nothing in this object reads
     * them.
     */
    var analyticsSendLimit = 5
    var analyticsQueueLimit = 50
    var analyticsSendCycleSeconds = 1.0f
    /**
     * Every event name goes to the providers. Only Install and Update also produce a
     * hive_first_open log.
     */
    fun sendEvent(eventName: String) {
        AnalyticsProviderAdapter.sendEvents(eventName)
        when (eventName) {
            AnalyticsDefineEvent.INSTALL.value, AnalyticsDefineEvent.UPDATE.value -> {
                // installType copies the event; e.g. sendEvent("Update") sends installType
                // "update".
                val installType = when (eventName) {
                    AnalyticsDefineEvent.INSTALL.value -> "install"
                    AnalyticsDefineEvent.UPDATE.value -> "update"
                    else -> "install"
                }
                val jsonObject = JSONObject()
                try {
                    jsonObject.put(HiveKeys.KEY_category.value, "hive_first_open")
                    jsonObject.put(HiveKeys.KEY_referrer.value, AnalyticsReferrerSender.getReferrer())
                    jsonObject.put(HiveKeys.KEY_adid.value, Android.advertisingId)
                    jsonObject.put(HiveKeys.KEY_installType.value, installType)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // Sending sits outside the try, so if a put throws, the fields added before it are
                // still sent.
                sendAnalyticsHiveLog(jsonObject)
            }
        }
    }

    fun sendEventWithAttributes(eventName: String, attributes: JSONObject) = AnalyticsProviderAdapter.sendEventWithAttributes(eventName, attributes)

    fun sendClientEmulatorBaseDataLog(emulator: String, baseData: String) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(HiveKeys.KEY_category.value, "hive_client_emulator_base_data_log")
            jsonObject.put(HiveKeys.KEY_emulator.value, emulator)
            jsonObject.put(HiveKeys.KEY_baseData.value, baseData)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        sendAnalyticsHiveLog(jsonObject)
    }

    fun sendPromotionImageDownloadLog(downloadTime: Long = 0, totalCount: Int = 0, successCount: Int = 0) {
        // Returns quietly until the SDK is set up. A failure while building the JSON also drops
        // the log.
        if (!HiveLifecycle.isSdkSetup()) {
            return
        }
        runCatching {
            val jsonObject = JSONObject()
            jsonObject.put(HiveKeys.KEY_category.value, "hive_promotion_image_download_log")
            jsonObject.put(HiveKeys.KEY_networkType.value, Platform.readNetworkType())
            jsonObject.put(HiveKeys.KEY_download_time.value, downloadTime)
            jsonObject.put(HiveKeys.KEY_total_image_count.value, totalCount)
            jsonObject.put(HiveKeys.KEY_success_image_count.value, successCount)
            jsonObject
        }.onSuccess { jsonObject ->
            sendAnalyticsHiveLog(jsonObject)
        }
    }

    fun sendDeviceInfoLog() {
        if (!HiveLifecycle.isSdkSetup()) {
            return
        }
        // Runs on a background dispatcher, so the call returns at once. Any exception, for example
        // while reading the recent activity's display, drops the log with no error.
        CoroutineScope(Dispatchers.Default).launch {
            runCatching {
                val jsonObject = JSONObject()
                val density: Float = HiveCoreInitializer.initContext.resources.displayMetrics.density
                val dpi: Int = HiveCoreInitializer.initContext.resources.displayMetrics.densityDpi
                val width = Android.getRealDisplaySize(HiveActivity.recentActivity).x
                val height = Android.getRealDisplaySize(HiveActivity.recentActivity).y
                // Pixel size divided by density and truncated; e.g. 1080 px at density 2.625 gives
                // 411 dp.
                val dpWidth = (width.toFloat() / density).toInt()
                val dpHeight = (height.toFloat() / density).toInt()
                jsonObject.put(HiveKeys.KEY_category.value, "pub_device_info")
                jsonObject.put(HiveKeys.KEY_playerId.value, HiveLifecycle.account.vid)
                jsonObject.put(HiveKeys.KEY_emulator.value, Android.isEmulator())
                jsonObject.put(HiveKeys.KEY_sessionId.value, Configuration.sessionId)
                jsonObject.put(HiveKeys.KEY_memSize.value, Platform.deviceMemorySize)
                jsonObject.put(HiveKeys.KEY_storageSize.value, Platform.deviceDiskSpace)
                jsonObject.put(HiveKeys.KEY_resW.value, width)
                jsonObject.put(HiveKeys.KEY_resH.value, height)
                jsonObject.put(HiveKeys.KEY_graphicsEngine.value, Platform.deviceGlVersion)
                jsonObject.put(HiveKeys.KEY_dpW.value, dpWidth)
                jsonObject.put(HiveKeys.KEY_dpH.value, dpHeight)
                jsonObject.put(HiveKeys.KEY_dpi.value, dpi)
                jsonObject
            }.onSuccess { resultJson ->
                sendAnalyticsHiveLog(resultJson)
            }
        }
    }

    /**
     * *
     * Third Party Tracking Tool 의 Custom Metadata Level 사용을 위한 처리 공통화 함수
     * @param standardEventType AnalyticsProviderAdapter.StandardEventType
     * @param attributes key-value 형식의 변수 값들
     */
    fun sendStandardEvent(
        standardEventType: AnalyticsProviderAdapter.StandardEventType,
        attributes: Map<String, Any?>? = null,
    ) {
        AnalyticsProviderAdapter.sendStandardEvents(standardEventType, attributes)
    }

    fun sendReviewClick(buttonType: String) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(HiveKeys.KEY_category.value, "hive_review_click")
            // Lowercased with Locale.US so the value does not depend on the device locale.
            jsonObject.put(HiveKeys.KEY_buttontype.value, buttonType.lowercase(Locale.US))
            // "1" for portrait and "2" for every other orientation value.
            jsonObject.put("orient", if (HiveActivity.recentActivity.resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) "1" else "2")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // The same fields go to providers as a REVIEW standard event, converted to a map, and to
        // the Hive log.
        sendStandardEvent(AnalyticsProviderAdapter.StandardEventType.REVIEW, Android.jsonToMap(jsonObject))
        sendAnalyticsHiveLog(jsonObject)
    }

    fun sendLoginServerSelectLog() {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(HiveKeys.KEY_category.value, "hive_login_server_select_log")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        sendAnalyticsHiveLog(jsonObject)
    }

    fun showConsentMode(consentMode: Analytics.ConsentMode?, listener: Analytics.ConsentModeListener) {
        // The default privacy policy URL comes from the authv4.agreement_review_url property, or
        // is empty when that is not set. It is set before the form is shown.
        HiveModuleManager.getHiveModule(ConsentMode::class.java.name)?.let {
            (it as? ConsentMode)?.setDefaultPrivacyPolicyUrl((Property.INSTANCE.getValue("authv4.agreement_review_url") as? String) ?: "")
        }
        // If no module is registered, or the one found is not a ConsentMode, the caller gets a
        // CommonLibraryMissing result with an empty status list, and no consent is changed.
        HiveModuleManager.getHiveModule(ConsentMode::class.java.name)?.let {
            (it as? ConsentMode)?.showConsentMode(HiveActivity.recentActivity, consentMode, object : Analytics.ConsentModeListener {
                // Applies the returned statuses before the caller's listener runs, so consent is
                // already stored by the time the caller hears back.
                override fun onConsentModeDismissed(result: ResultAPI, statusList: List<Analytics.ConsentMode.ConsentStatus>) {
                    consentTrackingTool(statusList)
                    listener.onConsentModeDismissed(result, statusList)
                }
            })
        } ?: listener.onConsentModeDismissed(
            ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "ConsentMode library missing."),
            arrayListOf(),
        )
    }

    /**
     * Same flow as showConsentMode, but checkCmp is passed to the module's
     * showConsentModeIfRequire and that call is used instead.
     */
    fun showConsentModeIfRequire(checkCmp: Boolean = true, consentMode: Analytics.ConsentMode?, listener: Analytics.ConsentModeListener) {
        HiveModuleManager.getHiveModule(ConsentMode::class.java.name)?.let {
            (it as? ConsentMode)?.setDefaultPrivacyPolicyUrl((Property.INSTANCE.getValue("authv4.agreement_review_url") as? String) ?: "")
        }
        HiveModuleManager.getHiveModule(ConsentMode::class.java.name)?.let {
            (it as? ConsentMode)?.showConsentModeIfRequire(
                HiveActivity.recentActivity,
                checkCmp,
                consentMode,
                object : Analytics.ConsentModeListener {
                    override fun onConsentModeDismissed(result: ResultAPI, statusList: List<Analytics.ConsentMode.ConsentStatus>) {
                        consentTrackingTool(statusList)
                        listener.onConsentModeDismissed(result, statusList)
                    }
                },
            )
        } ?: listener.onConsentModeDismissed(
            ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "ConsentMode library missing."),
            arrayListOf(),
        )
    }

    /**
     * A function value that can be registered wherever Response observers are accepted; each
     * response becomes one hive_network_response log.
     */
    val networkResponseObserver: (response: Response) -> Unit = { sendNetworkResponseLog(it) }

    fun sendNetworkResponseLog(response: Response) {
        // Any exception while reading the response drops the log silently.
        runCatching {
            val jsonObject = JSONObject()
            jsonObject.put(HiveKeys.KEY_category.value, "hive_network_response")
            jsonObject.put(HiveKeys.KEY_apiUrl.value, response.request.url)
            // isSuccess is sent as 1 or 0, and recvBytes is sent as 0 when the response has no
            // content.
            jsonObject.put(HiveKeys.KEY_isSuccess.value, if (response.isSuccess) 1 else 0)
            jsonObject.put(HiveKeys.KEY_responseCode.value, response.httpStatusCode)
            jsonObject.put(HiveKeys.KEY_connectLatency.value, response.connectLatency)
            jsonObject.put(HiveKeys.KEY_transportLatency.value, response.transportLatency)
            jsonObject.put(HiveKeys.KEY_responseLatency.value, response.responseLatency)
            jsonObject.put(HiveKeys.KEY_networkType.value, response.networkType)
            jsonObject.put(HiveKeys.KEY_sendBytes.value, response.request.body.size)
            jsonObject.put(HiveKeys.KEY_recvBytes.value, response.content?.size ?: 0)
            jsonObject.put(HiveKeys.KEY_sessionGuid.value, response.sessionGuid)
            jsonObject.put(HiveKeys.KEY_sessionIndex.value, response.sessionIndex)
            jsonObject
        }.onSuccess { json ->
            sendAnalyticsHiveLog(json)
        }
    }

    fun sendSessionTimespan(startSec: Long, lengthSec: Long) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(HiveKeys.KEY_category.value, "hive_session_timespan")
            // Both values are put as given, with no unit conversion.
            jsonObject.put(HiveKeys.KEY_session_start.value, startSec)
            jsonObject.put(HiveKeys.KEY_session_length.value, lengthSec)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        sendAnalyticsHiveLog(jsonObject)
    }

    /**
     * *
     * @param eventName Revenue 관리에 적용되었으면 하는 eventName
     * @param analyticsRevenue Event 로 전달할 Data 및 중복 체크를 위한 orderId 정보
     */
    fun sendRevenueEvent(eventName: String, analyticsRevenue: Analytics.AnalyticsRevenue) =
        AnalyticsProviderAdapter.sendRevenueEvents(eventName, analyticsRevenue)

    /**
     * *
     * @param analyticsRevenue Event 로 전달할 Data 및 중복 체크를 위한 orderId 정보
     */
    fun sendRevenueEvent(analyticsRevenue: Analytics.AnalyticsRevenue) = sendRevenueEvent(AnalyticsDefineEvent.PURCHASE.value, analyticsRevenue)

    /**
     * *
     * @param standardEventType Revenue 관리에 적용되었으면 하는 StandardEventType
     * @param revenue Event 로 전달할 Data 및 중복 체크를 위한 orderId 정보
     */
    fun sendStandardRevenueEvent(
        standardEventType: AnalyticsProviderAdapter.StandardEventType,
        revenue: Analytics.AnalyticsRevenue,
    ) = AnalyticsProviderAdapter.sendStandardRevenueEvents(standardEventType, revenue)

    /**
     * *
     * @param adData 광고 정보를 담아서 전달
     */
    fun sendAdStandardEvent(adData: JSONObject) = AnalyticsProviderAdapter.sendAdStandardEvents(adData)

    /**
     * *
     * @param analyticsAdRevenue Event 로 전달할 Data 및 중복 체크를 위한 광고 매출 정보 전달 가능
     */
    fun sendAdRevenueEvent(analyticsAdRevenue: Analytics.AnalyticsAdRevenue) = AnalyticsProviderAdapter.sendAdRevenueEvents(analyticsAdRevenue)

    fun setEnableProvider(name: String, isEnable: Boolean) = AnalyticsProviderAdapter.setEnableProvider(name, isEnable)

    /**
     * The name is not lowercased here, so it must match the stored form setConsent writes, such as
     * "adjust", or "google" for Firebase. Any other form finds no key and gives an empty map.
     */
    fun getConsent(providerName: String): Map<String, String> = loadConsentSettings(providerName)

    /**
     * Runs once when the object is first used, constructing an AnalyticsLifeCycle whose instance
     * is not kept.
     */
    init {
        AnalyticsLifeCycle()
    }
}
