/*
 * Holds the SDK's runtime settings. Many are pass-through properties over core Configuration, so
 * this object and the core always read the same value. The rest, such as the Google sign-in
 * method, the log switch, analytics limits and app ids, are fields of this object.
 * parseXmlConfigurationFile fills settings from the XML asset's root attributes and turns the
 * providers element, through toJson, into a JSON tree kept in HiveLifecycle, which
 * getProviderFromHiveConfig reads later. After that, setters change values at run time, and
 * setHiveLanguage keeps a language the game set from being replaced by the file's.
 */
package com.galvivo.configuration

import com.galvivo.Configuration.GetMetaDataListener
import com.galvivo.Configuration.GoogleSignInMethod
import com.galvivo.Configuration.HIVEPermissionType
import com.galvivo.Configuration.HiveConfigType
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Network
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.Logger
import com.galvivo.core.configuration.HiveLanguage
import com.galvivo.core.configuration.HiveOrientation
import com.galvivo.core.configuration.HiveTheme
import com.galvivo.core.configuration.HiveZoneType
import com.galvivo.permission.PermissionImpl
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory
import com.galvivo.core.Configuration as CoreConfiguration

/**
 * The SDK's runtime configuration: read from the host game's configuration file
 * ([CONFIGURATION_FILE] in its assets, root element `HIVEConfig`), changed at run time through the
 * public Configuration facade. Values the core also needs are kept in core.Configuration.
 */
object ConfigurationImpl {
    const val CONFIGURATION_FILE = "hive_config.xml"

    /**
     * Renaming the JVM getter avoids a clash with the explicit getAppId() below, which would
     * otherwise have the same JVM signature.
     */
    @get:JvmName("appIdValue")
    var appId: String
        get() = CoreConfiguration.appId
        set(value) { CoreConfiguration.appId = value }

    fun getAppId(): String = appId

    /** The game language, a language code. */
    @get:JvmName("hiveLanguageValue")
    val hiveLanguage: String
        get() = CoreConfiguration.gameLanguage

    fun getHiveLanguage(): String = hiveLanguage

    /** The same as [hiveLanguage]. */
    val HiveLanguage: String
        /**
         * Renamed because its default JVM getter, getHiveLanguage, would clash with the explicit
         * getHiveLanguage() function.
         */
        @JvmName("HiveLanguageValue") get() = hiveLanguage

    /**
     * Becomes true on the first call from the game (fromConfigurationFile false) and is never
     * reset, so from then on the file's language is ignored.
     */
    private var gameSetLanguage = false

    /**
     * A language the game sets through the API stays; the configuration file's language applies only
     * while the game has set none.
     */
    fun setHiveLanguage(language: String, fromConfigurationFile: Boolean) {
        // Example: the game calls setHiveLanguage("ko", false), then parsing calls
        // setHiveLanguage("en", true); this return keeps "ko".
        if (fromConfigurationFile && gameSetLanguage) return
        gameSetLanguage = gameSetLanguage || !fromConfigurationFile
        CoreConfiguration.gameLanguage = language
    }

    @get:JvmName("hiveCountryValue")
    val hiveCountry: String
        get() = CoreConfiguration.hiveCountry

    fun getHiveCountry(): String = hiveCountry

    /**
     * Both accessors are renamed so the property's getZone/setZone do not clash with the explicit
     * getZone() and setZone(zone) functions.
     */
    @get:JvmName("zoneValue")
    @set:JvmName("zoneValue")
    var zone: HiveZoneType
        get() = CoreConfiguration.zone
        set(value) { CoreConfiguration.zone = value }

    fun getZone(): HiveZoneType = zone

    fun setZone(zone: HiveZoneType) { this.zone = zone }

    @get:JvmName("hiveThemeValue")
    var hiveTheme: HiveTheme
        get() = CoreConfiguration.hiveTheme
        set(value) { CoreConfiguration.hiveTheme = value }

    fun getHiveTheme(): HiveTheme = hiveTheme

    var hiveOrientation: HiveOrientation
        get() = CoreConfiguration.hiveOrientation
        set(value) { CoreConfiguration.hiveOrientation = value }

    var hiveCertificationKey: String
        get() = CoreConfiguration.hiveCertificationKey
        set(value) { CoreConfiguration.hiveCertificationKey = value }

    var serverId: String
        get() = CoreConfiguration.serverId
        set(value) { CoreConfiguration.serverId = value }

    var channel: String
        get() = CoreConfiguration.channel
        set(value) { CoreConfiguration.channel = value }

    var market: String
        get() = CoreConfiguration.market
        set(value) { CoreConfiguration.market = value }

    var company: String
        get() = CoreConfiguration.company
        set(value) { CoreConfiguration.company = value }

    var companyIndex: Int
        get() = CoreConfiguration.companyIndex
        set(value) { CoreConfiguration.companyIndex = value }

    var chatConnectionTimeout: Int
        get() = CoreConfiguration.chatConnectionTimeout
        set(value) { CoreConfiguration.chatConnectionTimeout = value }

    var useHercules: Boolean
        get() = CoreConfiguration.useHercules
        set(value) { CoreConfiguration.useHercules = value }

    var crossPromotionBannerShowing: Boolean
        get() = CoreConfiguration.crossPromotionBannerShowing
        set(value) { CoreConfiguration.crossPromotionBannerShowing = value }

    var hiveCommunityUrl: String
        get() = CoreConfiguration.hiveCommunityUrl
        set(value) { CoreConfiguration.hiveCommunityUrl = value }

    var facebookPermissions: List<String>?
        get() = CoreConfiguration.facebookPermissionList
        set(value) { CoreConfiguration.facebookPermissionList = value }

    var httpConnectTimeout: Int
        /**
         * Only the getter is renamed, since getHttpConnectTimeout() exists; the setter keeps its
         * default JVM name.
         */
        @JvmName("httpConnectTimeoutValue") get() = CoreConfiguration.connectTimeoutSeconds
        set(value) { CoreConfiguration.connectTimeoutSeconds = value }

    fun getHttpConnectTimeout(): Int = CoreConfiguration.connectTimeoutSeconds

    var httpReadTimeout: Int
        get() = CoreConfiguration.readTimeoutSeconds
        set(value) { CoreConfiguration.readTimeoutSeconds = value }

    var ageGateU13: Boolean
        get() = CoreConfiguration.ageGateU13
        /**
         * Only the setter is renamed, to avoid a clash with setAgeGateU13(Boolean) below.
         */
        @JvmName("ageGateU13Value") set(value) { CoreConfiguration.ageGateU13 = value }

    fun setAgeGateU13(ageGateU13: Boolean) { this.ageGateU13 = ageGateU13 }

    /**
     * Whether the under-13 age gate restricts [key] (e.g. "deviceToken"): it restricts every kind
     * of data while it is on.
     */
    fun getAgeGateU13(key: String): Boolean = ageGateU13.also {
        // The key only names what is logged; the result is ageGateU13 for every key.
        if (it) Logger.coreLog("[ConfigurationImpl] ageGateU13 restricts $key.")
    }

    /**
     * Plain fields of this object, not stored in core Configuration, both false until assigned.
     */
    var ageGateU16Agree: Boolean = false
    var legalGuardianConsentAgree: Boolean = false

    /**
     * Only the exact, case-sensitive text "account" gives true; any other value, e.g. "Account" or
     * "device", gives false.
     */
    @get:JvmName("isAgreementDetermineBaseAccountValue")
    val isAgreementDetermineBaseAccount: Boolean
        get() = CoreConfiguration.agreementDetermineBase == "account"

    fun isAgreementDetermineBaseAccount(): Boolean = isAgreementDetermineBaseAccount

    @get:JvmName("googleSignInMethodValue")
    var googleSignInMethod: GoogleSignInMethod = GoogleSignInMethod.GoogleSignIn

    fun getGoogleSignInMethod(): GoogleSignInMethod = googleSignInMethod

    @get:JvmName("referenceSDKVersionValue")
    var referenceSDKVersion: String = ""

    fun getReferenceSDKVersion(): String = referenceSDKVersion

    /**
     * Only the setter is renamed, because setPeppermintInitAppId(String) would otherwise clash
     * with it.
     */
    @set:JvmName("peppermintInitAppIdValue")
    var peppermintInitAppId: String = ""

    fun setPeppermintInitAppId(appId: String) { peppermintInitAppId = appId }

    var peppermintNativeVersion: String = ""

    /** Exit events (e.g. the maintenance popup's exit) are reported only to V4 games. */
    val exitEventEnabled: Boolean
        get() = CoreConfiguration.isExitEventEnabled

    /** Turns the SDK's log output on (core Logger.logEnable). */
    var useLog: Boolean = false
        set(value) { field = value; Logger.logEnable = value }
    var trackers: JSONArray = JSONArray()
    var systemUI: Int = 0
    var permissions: Map<HIVEPermissionType, Any> = emptyMap()
    /**
     * These defaults apply until another value is assigned; nothing here checks assigned values
     * for zero or negative numbers.
     */
    var maxGameLogSize: Int = 50
    var analyticsQueueLimit: Int = 50
    var analyticsSendLimit: Int = 5
    var analyticsSendCycleSeconds: Float = 1f
    var VKAppId: String = ""
    var QQAppId: String? = null
    var wechatAppId: String? = null
    var wechatAppSecret: String? = null
    /**
     * Read-only here; it changes only through setConfigurations(HiveConfigType.wechatPaymentKey,
     * …).
     */
    val wechatPaymentKey: String?
        get() = CoreConfiguration.wechatPaymentKey
    var authV1Agreement: Boolean = false

    /**
     * The setter is renamed to avoid a clash with setHivePermissionViewOn(Boolean).
     */
    @set:JvmName("hivePermissionViewOnValue")
    var hivePermissionViewOn: Boolean = false

    fun setHivePermissionViewOn(isOn: Boolean) { hivePermissionViewOn = isOn }

    /** The permission view texts in [language]; null before the host's first Activity. */
    fun getPermissionViewData(language: HiveLanguage): Permission.PermissionViewData? =
        if (HiveActivity.isActivityInitialized) PermissionImpl.getPermissionViewData(language) else null

    /**
     * The value of [key] in the provision metadata (objects and arrays as JSON text, null when absent)
     * to [listener]: from the metadata already loaded (at setup) unless [forceReload] or none is loaded
     * yet, else loaded again from the server, which also refreshes the stored copy.
     */
    fun getMetaData(key: String, forceReload: Boolean, listener: GetMetaDataListener) {
        // Metadata stored in core Configuration, or null when nothing has been loaded yet.
        val loaded = CoreConfiguration.metaData
        if (!forceReload && loaded != null) {
            // Cached path: the listener is called before this method returns. opt gives null for a
            // missing key, and toString turns nested objects and arrays into JSON text.
            listener.onGetMetaData(ResultAPI(), loaded.opt(key)?.toString())
            return
        }
        // Network path: the listener is called from the callback. On success the value comes from
        // core Configuration's stored metadata, or from the response data when nothing is stored;
        // on failure it is null.
        AuthV4Network.Provision.getMetadataInitInteraction(forceReload) { result, response ->
            val data = if (result.isSuccess) (CoreConfiguration.metaData ?: response.response.dataJSONObject)?.opt(key)?.toString() else null
            listener.onGetMetaData(result, data)
        }
    }

    /** The time zone the server gave at provisioning. */
    val hiveTimeZone: JSONObject
        get() = CoreConfiguration.timezone

    /**
     * Each key type is stored in its matching core field exactly as given, so a later call with an
     * empty string replaces an earlier key.
     */
    fun setConfigurations(type: HiveConfigType, value: String) {
        when (type) {
            HiveConfigType.googleServerClientId -> CoreConfiguration.googleServerClientId = value
            HiveConfigType.googlePlayGamesServerClientId -> CoreConfiguration.googlePlayGamesServerClientId = value
            HiveConfigType.wechatSecret -> CoreConfiguration.wechatSecret = value
            HiveConfigType.wechatPaymentKey -> CoreConfiguration.wechatPaymentKey = value
            HiveConfigType.adjustKey -> CoreConfiguration.adjustKey = value
            HiveConfigType.singularKey -> CoreConfiguration.singularKey = value
            HiveConfigType.appsflyerKey -> CoreConfiguration.appsflyerKey = value
            HiveConfigType.airbridgeKey -> CoreConfiguration.airbridgeKey = value
            HiveConfigType.airbridgeAppName -> CoreConfiguration.airbridgeAppName = value
            HiveConfigType.airbridgeSecretId -> CoreConfiguration.airbridgeSecretId = value
            HiveConfigType.airbridgeSecret -> CoreConfiguration.airbridgeSecret = value
        }
    }

    /**
     * The provider entry [name] (e.g. "google") of the configuration file's `providers`, its
     * attributes under "@name" keys; null when the file has none.
     */
    fun getProviderFromHiveConfig(name: String): JSONObject? =
        HiveLifecycle.hiveConfigProviders?.optJSONObject(name)

    /**
     * Reads the configuration file into this configuration. False when the file is missing or is
     * not valid, or lacks the app id.
     */
    fun parseXmlConfigurationFile(): Boolean {
        // Any failure to open or parse the asset is logged and returns false before any setting is
        // changed.
        val root = try {
            // use closes the asset stream even when parsing throws.
            HiveCoreInitializer.initContext.assets.open(CONFIGURATION_FILE).use {
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement
            }
        } catch (e: Exception) {
            Logger.coreLog("[ConfigurationImpl] $CONFIGURATION_FILE: $e", Logger.LogType.Error)
            return false
        }
        // DOM getAttribute returns "" for a missing attribute, so empty and missing both become
        // null and leave the current value as it is.
        fun attr(name: String): String? = root.getAttribute(name).takeIf { it.isNotEmpty() }

        // Without appId, parsing stops here: the settings below and the providers are left
        // unchanged.
        appId = attr("appId") ?: return false
        attr("zone")?.let { zone = HiveZoneType.getEnum(it) }
        attr("serverUrl")?.let { CoreConfiguration.serverUrl = it }
        attr("hiveCertificationKey")?.let { hiveCertificationKey = it }
        attr("channel")?.let { channel = it }
        attr("market")?.let { market = it }
        attr("serverId")?.let { serverId = it }
        // Passes fromConfigurationFile = true, so a language the game has already set wins.
        attr("gameLanguage")?.let { setHiveLanguage(it, true) }
        attr("hiveTheme")?.let { hiveTheme = HiveTheme.getEnum(it) }
        attr("hiveOrientation")?.let { hiveOrientation = HiveOrientation.getEnum(it) }
        // toBoolean is true only for "true", ignoring case; any other text, such as "yes" or "1",
        // sets false.
        attr("useLog")?.let { useLog = it.toBoolean() }
        attr("useHercules")?.let { useHercules = it.toBoolean() }
        attr("ageGateU13")?.let { ageGateU13 = it.toBoolean() }
        attr("googleSignInMethod")?.let { googleSignInMethod = GoogleSignInMethod.getEnum(it) }
        attr("agreementDetermineBase")?.let { CoreConfiguration.agreementDetermineBase = it }
        // Non-numeric text such as "10s" fails toIntOrNull and keeps the previous timeout.
        attr("httpConnectTimeout")?.toIntOrNull()?.let { httpConnectTimeout = it }
        attr("httpReadTimeout")?.toIntOrNull()?.let { httpReadTimeout = it }
        // Only the first providers element anywhere under the root is used. When there is none,
        // the stored providers become null, replacing any earlier value.
        HiveLifecycle.hiveConfigProviders = root.getElementsByTagName("providers").item(0)?.let { toJson(it as Element) }
        return true
    }

    /** An element as JSON: attributes under "@name", children under their tag, repeated tags as arrays. */
    private fun toJson(element: Element): JSONObject = JSONObject().apply {
        // Attributes get an "@" prefix so they cannot collide with child elements of the same tag
        // name.
        for (i in 0 until element.attributes.length) {
            element.attributes.item(i).let { put("@${it.nodeName}", it.nodeValue) }
        }
        // Walks direct children only; text and comment nodes are skipped, so an element's text
        // content is not kept.
        var child = element.firstChild
        while (child != null) {
            if (child is Element) {
                val value = toJson(child)
                // Example: three <google/> children. The first is stored as an object, the second
                // turns the key into [first, second], and the third is appended. A single child
                // stays an object, and optJSONObject in getProviderFromHiveConfig returns null
                // when the value is an array.
                when (val existing = opt(child.tagName)) {
                    null -> put(child.tagName, value)
                    is JSONArray -> existing.put(value)
                    else -> put(child.tagName, JSONArray().put(existing).put(value))
                }
            }
            child = child.nextSibling
        }
    }

    /**
     * Values are read at call time, and enums are given by their value field; mapOf keeps the
     * insertion order shown.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "appId" to appId,
        "zone" to zone.value,
        "serverId" to serverId,
        "channel" to channel,
        "market" to market,
        "gameLanguage" to hiveLanguage,
        "hiveCountry" to hiveCountry,
        "hiveTheme" to hiveTheme.value,
        "hiveOrientation" to hiveOrientation.value,
        "useLog" to useLog,
        "ageGateU13" to ageGateU13,
        "googleSignInMethod" to googleSignInMethod.value,
        "httpConnectTimeout" to httpConnectTimeout,
        "httpReadTimeout" to httpReadTimeout
    )
}
