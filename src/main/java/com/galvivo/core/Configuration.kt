/*
 * Holds the SDK's process-wide settings in one singleton, some only in memory and some persisted
 * to the "hivecoreconfig.dat" property file through PropertyManager. The persisted properties
 * share one pattern: the getter prefers the in-memory value or reads the stored key, and the
 * setter compares against the getter, updates the field, then sets or removes the key and calls
 * write() to flush. Several properties are write-once (interface type, country, timezone), and
 * game language is normalised by processLanguage against a fixed language table. processLanguage
 * also saves the result and pushes it to HiveContext.updateLocale, so any change of gameLanguage
 * has both side effects.
 */
package com.galvivo.core

import android.util.Base64

import com.galvivo.core.configuration.HiveInterfaceType
import com.galvivo.core.configuration.HiveLanguage
import com.galvivo.core.configuration.HiveOrientation
import com.galvivo.core.configuration.HiveTheme
import com.galvivo.core.configuration.HiveZoneType

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

/**
 * Configuration class that handles configuration-related functions.
 *
 * @property company The name of the company.
 * @property companyName The name of the companyName
 * @property companyIndex The index of the company.
 * @property gameId The ID of the game.
 * @property gameIndex The index of the game.
 * @property channel The channel.
 * @property appId The ID of the target app.
 * @property hiveCertificationKey The certification key of the Hive.
 * @property zone The type of server zone.
 * @property sdkVersion The version of the SDK.
 * @property trackVersion The track version of the SDK.
 * @property interfaceVersion The version of the interface.
 * @property gameLanguage The language of the game.
 * @property isEEACountry EEA (European Economic Area) member state information
 * @property appindex The index of the app
 * @property isOfflineMode Flag whether offline mode is active
 * @property isCcuDeactivate Flag whether ccu is deactivate
 * @property sessionId Session id taken from the Hive time in seconds
 */
object Configuration {
    /**
     * Name of the property file that every persisted key below is read from and written to via
     * PropertyManager.getInstance.
     */
    private const val CORE_CONFIG = "hivecoreconfig.dat"
    private const val COMPANY = "coreconfig.company"
    private const val COMPANY_NAME = "coreconfig.company_name"
    private const val COMPANY_INDEX = "coreconfig.company_index"
    private const val APP_INDEX = "coreconfig.app_index"
    private const val GAME_ID = "coreconfig.game_id"
    private const val GAME_INDEX = "coreconfig.game_index"
    private const val IS_OFFLINE_MODE = "coreconfig.is_offline_mode"
    private const val IS_CCU_DEACTIVATE = "coreconfig.is_ccu_deactivate"
    private val HIVE_LANGUAGE_DEFAULT = HiveLanguage.LanguageEN

    /**
     * True when Class.forName can load the named class; lazy, so the class lookup runs once on
     * first access and the result is reused.
     */
    val isRunningInFacebookCloud: Boolean by lazy {
        runCatching { Class.forName("com.galvivo.FacebookCloud") }.isSuccess
    }

    /**
     * A blank field falls back to the stored key, so a value saved in an earlier run is returned
     * before anything is assigned. The setter compares with the getter, so assigning the value
     * already stored does not rewrite the file; a blank value removes the key.
     */
    var company: String = ""
        get() = field.ifBlank { PropertyManager.getInstance(CORE_CONFIG).get(COMPANY).orEmpty() }
        set(value) {
            if (company != value) {
                field = value
                with(PropertyManager.getInstance(CORE_CONFIG)) {
                    if (value.isBlank()) remove(COMPANY) else set(COMPANY, value)
                    write()
                }
            }
        }

    /**
     * Same load and store pattern as company, under its own key.
     */
    var companyName: String = ""
        get() = field.ifBlank { PropertyManager.getInstance(CORE_CONFIG).get(COMPANY_NAME).orEmpty() }
        set(value) {
            if (companyName != value) {
                field = value
                with(PropertyManager.getInstance(CORE_CONFIG)) {
                    if (value.isBlank()) remove(COMPANY_NAME) else set(COMPANY_NAME, value)
                    write()
                }
            }
        }

    /**
     * Values of zero or below count as unset: the getter then reads the stored key and yields -1
     * when it is absent. Example: assigning 0 stores 0 and removes the key, so the next read
     * returns -1. A stored non-numeric string makes toInt throw NumberFormatException.
     */
    var companyIndex: Int = -1
        get() = if (field > 0) field else PropertyManager.getInstance(CORE_CONFIG).get(COMPANY_INDEX)?.toInt() ?: -1
        set(value) {
            if (companyIndex != value) {
                field = value
                with(PropertyManager.getInstance(CORE_CONFIG)) {
                    if (value <= 0) remove(COMPANY_INDEX) else set(COMPANY_INDEX, value.toString())
                    write()
                }
            }
        }

    /**
     * Same rules as companyIndex, under the app index key.
     */
    var appindex: Int = -1
        get() = if (field > 0) field else PropertyManager.getInstance(CORE_CONFIG).get(APP_INDEX)?.toInt() ?: -1
        set(value) {
            if (appindex != value) {
                field = value
                with(PropertyManager.getInstance(CORE_CONFIG)) {
                    if (value <= 0) remove(APP_INDEX) else set(APP_INDEX, value.toString())
                    write()
                }
            }
        }

    var gameId: String = ""
        get() = field.ifBlank { PropertyManager.getInstance(CORE_CONFIG).get(GAME_ID).orEmpty() }
        set(value) {
            if (gameId != value) {
                field = value
                with(PropertyManager.getInstance(CORE_CONFIG)) {
                    if (value.isBlank()) remove(GAME_ID) else set(GAME_ID, value)
                    write()
                }
            }
        }

    /**
     * Kept as a String, unlike the Int indexes above, so only blankness marks it unset.
     */
    var gameIndex: String = ""
        get() = field.ifBlank { PropertyManager.getInstance(CORE_CONFIG).get(GAME_INDEX).orEmpty() }
        set(value) {
            if (gameIndex != value) {
                field = value
                with(PropertyManager.getInstance(CORE_CONFIG)) {
                    if (value.isBlank()) remove(GAME_INDEX) else set(GAME_INDEX, value)
                    write()
                }
            }
        }

    /**
     * The getter ignores the backing field and reads the stored flag on every access, defaulting
     * to "false". The setter writes "true" or "false" only when the stored flag differs.
     */
    var isOfflineMode: Boolean = false
        get() = PropertyManager.getInstance(CORE_CONFIG).get(IS_OFFLINE_MODE, false.toString()).toBoolean()
        set(value) {
            if (isOfflineMode != value) {
                field = value
                with(PropertyManager.getInstance(CORE_CONFIG)) {
                    set(IS_OFFLINE_MODE, value.toString())
                    write()
                }
            }
        }

    /**
     * Same stored-flag behaviour as isOfflineMode.
     */
    var isCcuDeactivate: Boolean = false
        get() = PropertyManager.getInstance(CORE_CONFIG).get(IS_CCU_DEACTIVATE, false.toString()).toBoolean()
        set(value) {
            if (isCcuDeactivate != value) {
                field = value
                with(PropertyManager.getInstance(CORE_CONFIG)) {
                    set(IS_CCU_DEACTIVATE, value.toString())
                    write()
                }
            }
        }

    /**
     * Taken from Product once, when the object is initialised; empty when no identifier is
     * returned.
     */
    var appId: String = Product.getAppIdentifier().orEmpty()
    var hiveCertificationKey: String = ""
    var channel: String = "C2S"
    var market: String = ""
    var primaryClientId: String = ""
    var chatConnectionTimeout: Int = 60

    var verificationMode: String = ""
    var zone: HiveZoneType = HiveZoneType.REAL
    var serverId: String = ""

    var sdkVersion: String = BuildConfig.SDK_VERSION_NAME
    var trackVersion: String = BuildConfig.SDK_VERSION_TRACK

    /**
     * Maps the active interface type to its build-time version name; V4 shares the SDK's own
     * version name.
     */
    val interfaceVersion: String
        get() =
            when (hiveInterfaceType) {
                HiveInterfaceType.C2S -> BuildConfig.SDK_C2S_VERSION_NAME
                HiveInterfaceType.V1 -> BuildConfig.SDK_V1_VERSION_NAME
                HiveInterfaceType.V4 -> BuildConfig.SDK_VERSION_NAME
            }

    /**
     * Only the first non-null value is kept; later calls are ignored. Passing null while still
     * unset leaves it unset, so a later call can still choose the type.
     */
    fun setHiveInterfaceType(value: HiveInterfaceType?) {
        if (hiveInterfaceTypeOrNull == null) {
            hiveInterfaceTypeOrNull = value
        }
    }

    /**
     * Defaults to V4 until setHiveInterfaceType has stored a type.
     */
    val hiveInterfaceType: HiveInterfaceType
        get() = hiveInterfaceTypeOrNull ?: HiveInterfaceType.V4

    private var hiveInterfaceTypeOrNull: HiveInterfaceType? = null

    var sdkBuildTime: String = BuildConfig.SDK_BUILD_TIME
    /**
     * Resolved at object initialisation: the stored language is used as is, otherwise
     * processLanguage derives one from the platform and saves it. HIVE_LANGUAGE is a const, so
     * using it before its declaration is inlined and valid.
     */
    var gameLanguage: String = run {
        val language = PropertyManager.getInstance(CORE_CONFIG).get(HIVE_LANGUAGE)
        if (language.isNullOrBlank()) processLanguage() else language
    }
        set(value) {
            // Every assignment, even of the current value, goes through processLanguage, which
            // normalises it, saves it and updates HiveContext's locale; a blank value resolves to
            // the platform language.
            field = processLanguage(value)
        }

    var hiveTheme = HiveTheme.HiveLight
    var hiveOrientation = HiveOrientation.UNDEFINED
    /**
     * Write-once: accepted only while the value is still HIVE_COUNTRY_DEFAULT; any later
     * assignment is dropped.
     */
    var hiveCountry = HIVE_COUNTRY_DEFAULT
        set(value) {
            if (field == HIVE_COUNTRY_DEFAULT) {
                field = value
            }
        }
    var isEEACountry = false
    /**
     * The getter derives the result from isEEACountry and a country of "GB", so the backing field
     * is never read.
     */
    var isGDPRCountry = false
        get() = isEEACountry || hiveCountry == "GB"
    /**
     * Accepted only while the current object has no keys, so the first non-empty timezone stays.
     */
    var timezone = JSONObject()
        set(value) {
            if (field.length() <= 0) {
                field = value
            }
        }

    private val HIVE_ANALYTICS_ID = "coreconfig.hive_analytics_id"
    /**
     * Lazy: loads the stored UUID string once. If it is missing or UUID.fromString throws, a new
     * random UUID is generated and saved, replacing any unparseable value.
     */
    val analyticsId: String by lazy {
        val uuid = PropertyManager.getInstance(CORE_CONFIG).get(HIVE_ANALYTICS_ID)?.let {
            try {
                UUID.fromString(it)
            } catch (e: Exception) {
                Logger.coreLog("load AnalyticsId exception : $e", Logger.LogType.Warning)
                null
            }
        } ?: UUID.randomUUID().also {
            PropertyManager.getInstance(CORE_CONFIG).set(HIVE_ANALYTICS_ID, it.toString())
            PropertyManager.getInstance(CORE_CONFIG).write()
        }

        // Packs the UUID into 16 bytes, little-endian least-significant half first, then Base64
        // without line breaks; 16 bytes always encode to 24 characters ending in "==".
        Base64.encodeToString(
            with(ByteBuffer.wrap(ByteArray(16))) {
                order(ByteOrder.LITTLE_ENDIAN)
                putLong(uuid.leastSignificantBits)
                putLong(uuid.mostSignificantBits)
            }.array(),
            Base64.NO_WRAP
        )
    }

    private val HIVE_AGE_GATE_U13 = "coreconfig.hive_age_gate_u13"
    /**
     * The stored string as read at initialisation, null when absent; the ageGateU13 setter does
     * not update it.
     */
    var rawValueAgeGateU13 = PropertyManager.getInstance(CORE_CONFIG).get(HIVE_AGE_GATE_U13)
    /**
     * Parsed from the same key, false when absent; the setter persists "true" or "false" only on
     * change.
     */
    var ageGateU13 =
        PropertyManager.getInstance(CORE_CONFIG).get(HIVE_AGE_GATE_U13, false.toString()).toBoolean()
        set(value) {
            if (field != value) {
                field = value
                with(PropertyManager.getInstance(CORE_CONFIG)) {
                    set(HIVE_AGE_GATE_U13, value.toString())
                    write()
                }
            }
        }

    var isUrlEncode = "Y"

    private val MIRROR_URL = "coreconfig.mirror_url"
    /**
     * Loaded at initialisation; assigning null removes the key, any other string is stored and
     * flushed.
     */
    var mirrorUrl: String? = PropertyManager.getInstance(CORE_CONFIG).get(MIRROR_URL)
        set(value) {
            if (field != value) {
                field = value
                with(PropertyManager.getInstance(CORE_CONFIG)) {
                    if (value == null) remove(MIRROR_URL) else set(MIRROR_URL, value)
                    write()
                }
            }
        }
    var isMirrorUrlDirect: Boolean = false

    private val WHITELIST_DOMAIN = "coreconfig.whitelist_domain"
    /**
     * Same nullable load and store behaviour as mirrorUrl.
     */
    var whiteListDomains: String? = PropertyManager.getInstance(CORE_CONFIG).get(WHITELIST_DOMAIN)
        set(value) {
            if (field != value) {
                field = value
                with(PropertyManager.getInstance(CORE_CONFIG)) {
                    if (value == null) remove(WHITELIST_DOMAIN) else set(WHITELIST_DOMAIN, value)
                    write()
                }
            }
        }

    var agreementDetermineBase: String = "device"

    /**
     * Hive time in milliseconds divided by 1000, taken once on first access so it stays fixed for
     * the process.
     */
    val sessionId: Long by lazy {
        HiveTime.getHiveTime().time / 1000
    }

    var googleServerClientId = ""
    var googleLegacySupport = false
    var googlePlayGamesServerClientId = ""
    var facebookPermissionList: List<String>? = null

    var metaData: JSONObject? = null

    var wechatSecret: String = ""
    var wechatPaymentKey: String = ""

    var minGooglePlayServices = 0

    var adjustKey: String = ""
    var singularKey: String = ""
    var appsflyerKey: String = ""

    var airbridgeKey: String = ""
    var airbridgeAppName: String = ""
    var airbridgeSecretId: String = ""
    var airbridgeSecret: String = ""

    var unsupportedUAShareType: List<String>? = null

    var hiveCommunityUrl: String = ""

    var useHercules: Boolean = true
    var crossPromotionBannerShowing: Boolean = true

    var readTimeoutSeconds = 8
    var connectTimeoutSeconds = 8
    var retryNetwork = true

    /**
     * The backend address that protocol.UrlManager builds every URL from: the configuration file's
     * `serverUrl`, unless the system property `hive.serverUrl` gives one.
     */
    var serverUrl: String = ""
        get() = System.getProperty("hive.serverUrl") ?: field

    var chinaMarketVivoOpenId: String = ""
    var chinaMarketVivoAppId: String = ""

    /**
     * Whether exit events are enabled; true only for the V4 interface.
     */
    val isExitEventEnabled: Boolean
        get() {
            return when (hiveInterfaceType) {
                HiveInterfaceType.V4 -> true
                else -> false
            }
        }

    /**
     * Resolves a language code. It starts from the input, or Platform.language or the default when
     * the input is blank, and tries the table with the default locale's script, then with its
     * country, then alone. It falls back to the default, then saves the result and updates
     * HiveContext. Example: "ZH" on a zh_TW locale without a script gives "zh_TW", so the result
     * is "zh-hant".
     */
    private fun processLanguage(inputLanguage: String? = null): String {
        val language = if (inputLanguage.isNullOrBlank()) { // default language
            Platform.language ?: HIVE_LANGUAGE_DEFAULT.value
        } else {
            inputLanguage
        }

        // Static Language Table
        val jsonDataStandardLanguageTable =
            "{\"ko\"     :\"ko\","
                .plus(" \"en\"     :\"en\",")
                .plus(" \"ja\"     :\"ja\",")
                .plus(" \"zh-hans\":\"zh-hans\",")
                .plus(" \"zh-hant\":\"zh-hant\",")
                .plus(" \"ru\"     :\"ru\",")
                .plus(" \"de\"     :\"de\",")
                .plus(" \"fr\"     :\"fr\",")
                .plus(" \"es\"     :\"es\",")
                .plus(" \"id\"     :\"id\",")
                .plus(" \"th\"     :\"th\",")
                .plus(" \"tr\"     :\"tr\",")
                .plus(" \"vi\"     :\"vi\",")
                .plus(" \"it\"     :\"it\",")
                .plus(" \"pt\"     :\"pt\",")
                .plus(" \"ar\"     :\"ar\",")
                .plus(" \"zh\"     :\"exception\",")
                .plus(" \"zh_HK\"  :\"zh-hant\",")
                .plus(" \"zh_TW\"  :\"zh-hant\",")
                .plus(" \"zh_MO\"  :\"zh-hant\",")
                .plus(" \"zh_CN\"  :\"zh-hans\",")
                .plus(" \"zh_SG\"  :\"zh-hans\"}")

        // Second-step table for entries whose standard lookup yields "exception"; a bare "zh" ends
        // up as "zh-hant".
        val jsonDataExceptionLanguageTable =
            "{\"zh\"     :\"zh-hant\"}"

        var jsonObjStandardLanguageTable = JSONObject()
        var jsonObjExceptionLanguageTable = JSONObject()

        try {
            jsonObjStandardLanguageTable = JSONObject(jsonDataStandardLanguageTable)
        } catch (e: JSONException) {
            Logger.coreLog(
                "[Configuration] processLanguage() jsonDataStandardLanguageTable e: ${e.message}",
                Logger.LogType.Warning
            )
        }

        try {
            jsonObjExceptionLanguageTable = JSONObject(jsonDataExceptionLanguageTable)
        } catch (e: JSONException) {
            Logger.coreLog(
                "[Configuration] processLanguage() jsonDataExceptionLanguageTable e: ${e.message}",
                Logger.LogType.Warning
            )
        }

        var parsedLanguage: String? = null

        // Reflection gets the default locale's script code, lowercased; any failure leaves it
        // null, so only country and plain-language lookups run.
        val scriptCode =
            try {
                val localeClass = Locale.getDefault().javaClass

                // Script code of the locale, looked up by reflection
                val getScriptMethod = localeClass.getMethod("getScript")
                // getScript takes no parameters and is invoked on the default locale; any failure
                // is caught below, leaving scriptCode null and skipping the script-code lookup.
                val scriptCode = getScriptMethod.invoke(
                    Locale.getDefault()
                ) as String

                scriptCode.lowercase(Locale.US)
            } catch (e: Exception) {
                e.stackTrace
                null
            }

        // The language comes from the input or platform, while script and country come from
        // Locale.getDefault(), so keys can combine the two sources.
        val currentLanguage = language.lowercase(Locale.US)

        // first try the language together with the script code
        if (scriptCode != null) {
            // Example: language "zh" with script "Hans" gives key "zh-hans", which the table maps
            // to "zh-hans".
            val fullLanguageKey =
                String.format("%s-%s", currentLanguage, scriptCode).lowercase(Locale.US)
            parsedLanguage = try {
                jsonObjStandardLanguageTable.opt(fullLanguageKey) as? String
            } catch (e: Exception) {
                Logger.coreLog(
                    "[Configuration] processLanguage() scriptCode e: ${e.message}",
                    Logger.LogType.Warning
                )
                null
            }
        }
        // Uppercased so keys match the table's "zh_HK"-style entries next to the lowercased
        // language.
        val countryCode = Locale.getDefault().country.uppercase(Locale.US)

        // when not fitted yet, then fit current locale original language code
        if (parsedLanguage == null) {
            val fullLanguageKey = String.format("%s_%s", currentLanguage, countryCode)
            parsedLanguage = try {
                jsonObjStandardLanguageTable.opt(fullLanguageKey) as? String
            } catch (e: Exception) {
                Logger.coreLog(
                    "[Configuration] processLanguage() countryCode e: ${e.message}",
                    Logger.LogType.Warning
                )
                null
            }
        }

        // when not fitted yet, then fit original language code
        if (parsedLanguage == null) {
            parsedLanguage = try {
                jsonObjStandardLanguageTable.opt(currentLanguage) as? String
            } catch (e: Exception) {
                Logger.coreLog(
                    "[Configuration] processLanguage() currentLanguage e: ${e.message}",
                    Logger.LogType.Warning
                )
                null
            }

            // Only a bare "zh" maps to "exception"; the exception table turns it into "zh-hant".
            // An input not in that table leaves null, which falls to the default below.
            if (parsedLanguage == "exception") {
                parsedLanguage = jsonObjExceptionLanguageTable.opt(currentLanguage) as? String
            }
        }

        // when not fitted yet, then fit the default Language Code :LanguageEN.
        if (parsedLanguage == null) {
            // Any language absent from the table, such as an unknown code, ends here with the
            // default language's value.
            parsedLanguage = HIVE_LANGUAGE_DEFAULT.value // default language
        }

        // save to disk
        PropertyManager.getInstance(CORE_CONFIG).run {
            set(HIVE_LANGUAGE, parsedLanguage)
            write()
        }
        // Runs on every call, including the call during gameLanguage's initialisation, so the
        // context locale always follows the latest resolved language.
        HiveContext.updateLocale(parsedLanguage)
        return parsedLanguage
    }

    private const val HIVE_LANGUAGE = "coreconfig.hive_language"

    /**
     * Sentinel that hiveCountry starts with; while it holds, the country can still be assigned
     * once.
     */
    const val HIVE_COUNTRY_DEFAULT = "UNKNOWN"
}
