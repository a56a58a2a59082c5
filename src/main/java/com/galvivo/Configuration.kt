/*
 * Exposes the SDK's settings as one static facade whose properties mostly read and write straight
 * through to ConfigurationImpl, so callers from Kotlin or Java (via @JvmStatic) need not touch the
 * core module. The public enums here mirror core-module enums and are converted in both directions
 * by matching their string values, so a value missing on either side falls back to that enum's
 * default. A few calls do more than store a value: updateServerId and updateGameLanguage also
 * notify push and the optional promotion module, and the context getter prefers the most recent
 * activity over the stored initial context.
 */
package com.galvivo

import android.content.Context
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.configuration.HiveOrientation
import com.galvivo.core.configuration.HiveZoneType
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.push.PushImpl
import java.util.Locale
import kotlin.jvm.JvmStatic
import org.json.JSONArray

object Configuration {
    /**
     * Resolved once, on first use, and cached. The safe cast yields null when no module is
     * registered under that name or it is not a HivePromotion, and that null is cached too, so
     * promotion refreshes are then skipped for the life of the process.
     */
    private val hivePromotion: HivePromotion? by lazy {
        HiveModuleManager.getHiveModule(HivePromotion::class.java.name) as? HivePromotion
    }

    /**
     * Evaluates to "Configuration", the class's simple name, and is used as the log tag by most
     * calls below.
     */
    @JvmStatic
    val TAG: String = Configuration::class.java.simpleName

    enum class HiveTheme(val value: String) {
        HiveLight("hiveLight"),
        HiveDark("hiveDark");

        /**
         * Uses Locale.US so the result does not depend on the device locale; for example,
         * "hiveDark" always becomes "hivedark".
         */
        val lowerCaseValue: String
            get() = value.lowercase(Locale.US)

        companion object {
            // Exact, case-sensitive match on value with HiveLight as the fallback. For example,
            // "hiveDark" gives HiveDark, but "HiveDark" or "" gives HiveLight.
            fun getEnum(value: String): HiveTheme {
                for (theme in values()) {
                    if (theme.value == value) {
                        return theme
                    }
                }
                return HiveLight
            }
        }
    }

    enum class HiveLanguage(val value: String) {
        LanguageAR("ar"),
        LanguageDE("de"),
        LanguageEN("en"),
        LanguageES("es"),
        LanguageFR("fr"),
        LanguageIN("in"),
        LanguageIT("it"),
        LanguageJA("ja"),
        LanguageKO("ko"),
        LanguagePT("pt"),
        LanguageRU("ru"),
        LanguageTH("th"),
        LanguageTR("tr"),
        LanguageVI("vi"),
        LanguageZHS("zh-hans"),
        LanguageZHT("zh-hant");

        companion object {
            /**
             * Case-sensitive match with LanguageEN as the fallback. For example, "zh-hant" gives
             * LanguageZHT, but "zh-Hant" or "zh" gives LanguageEN.
             */
            fun getEnum(value: String): HiveLanguage {
                for (language in values()) {
                    if (language.value == value) {
                        return language
                    }
                }
                return LanguageEN
            }
        }
    }

    /**
     * Keys for setConfigurations; unlike the other enums here it has no getEnum, so it is never
     * built from a string in this object.
     */
    enum class HiveConfigType(val value: String) {
        googleServerClientId("googleServerClientId"),
        googlePlayGamesServerClientId("googlePlayGamesServerClientId"),
        wechatSecret("wechatSecret"),
        wechatPaymentKey("wechatPaymentKey"),
        adjustKey("adjustKey"),
        singularKey("singularKey"),
        appsflyerKey("appsflyerKey"),
        airbridgeKey("airbridgeKey"),
        airbridgeAppName("airbridgeAppName"),
        airbridgeSecretId("airbridgeSecretId"),
        airbridgeSecret("airbridgeSecret")
    }

    enum class ZoneType(val value: String) {
        REAL("real"),
        SANDBOX("sandbox"),
        TEST("test"),
        DEV("dev");

        companion object {
            /**
             * Unknown strings map to REAL, so a typo such as "Sandbox" selects the real zone
             * rather than the sandbox.
             */
            fun getEnum(value: String): ZoneType {
                for (type in values()) {
                    if (value == type.value) {
                        return type
                    }
                }
                return REAL
            }
        }
    }

    enum class HIVECustomUIType(val value: String) {
        SIGN_IN("signIn"),
        CONNECT("connect"),
        ACHIEVEMENT("achievement"),
        SYNC_ACCOUNT("syncAccount")
    }

    /** @suppress */
    @Deprecated("4.16.2, GCPSDK4-906")
    enum class HIVEPermissionType(val value: String) {
        SDWRITE("sdwrite")
    }

    enum class GoogleSignInMethod(val value: String) {
        GoogleSignIn("googleSignIn"),
        GoogleCredentialSignIn("googleCredentialSignIn");

        companion object {
            /**
             * Unknown strings fall back to GoogleSignIn, the first constant.
             */
            fun getEnum(value: String): GoogleSignInMethod {
                for (method in values()) {
                    if (value == method.value) {
                        return method
                    }
                }
                return GoogleSignIn
            }
        }
    }

    interface GetMetaDataListener {
        /**
         * data is nullable, so a listener must handle a null payload alongside the ResultAPI
         * outcome.
         */
        fun onGetMetaData(result: ResultAPI, data: String?)
    }

    @JvmStatic
    fun setConfigurations(configType: HiveConfigType, value: String) {
        // Only the config type's name is logged here; the value itself is never written to the
        // log.
        LoggerImpl.apiCalledLog(AuthV4.TAG, "configType: ${configType.value}")
        ConfigurationImpl.setConfigurations(configType, value)
        LoggerImpl.apiReturnLog(AuthV4.TAG, "")
    }

    @JvmStatic
    var market: String
        get() = ConfigurationImpl.market
        set(value) {
            ConfigurationImpl.market = value
        }

    /**
     * Recently launched game Context
     */
    @JvmStatic
    var context: Context
        get() {
            // Once an activity has been initialized, the getter returns the most recent activity
            // rather than the context that was set, so reading back after a set can return a
            // different object.
            if (HiveActivity.isActivityInitialized()) {
                return HiveActivity.getRecentActivity()
            }
            return HiveCoreInitializer.initContext
        }
        set(value) {
            // Stores the application context when there is one, and falls back to the passed
            // context when applicationContext is null.
            HiveCoreInitializer.initContext = value.applicationContext ?: value
        }

    @JvmStatic
    var useLog: Boolean
        get() = ConfigurationImpl.useLog
        set(value) {
            ConfigurationImpl.useLog = value
        }

    @JvmStatic
    var useHercules: Boolean
        get() = ConfigurationImpl.useHercules
        set(value) {
            ConfigurationImpl.useHercules = value
        }

    @JvmStatic
    var channel: String
        get() = ConfigurationImpl.channel
        set(value) {
            ConfigurationImpl.channel = value
        }

    @JvmStatic
    val hiveCountry: String
        get() = ConfigurationImpl.hiveCountry

    @JvmStatic
    var ageGateU13: Boolean
        get() = ConfigurationImpl.ageGateU13
        set(value) {
            ConfigurationImpl.ageGateU13 = value
        }

    @JvmStatic
    val ageGateU16Agree: Boolean
        get() = ConfigurationImpl.ageGateU16Agree

    // Read-only from outside; setting the value has no effect
    @JvmStatic
    private fun setAgeGateU16Agree(ageGateU16Agree: Boolean) {}

    @JvmStatic
    val legalGuardianConsentAgree: Boolean
        get() = ConfigurationImpl.legalGuardianConsentAgree

    // Read-only from outside; setting the value has no effect
    @JvmStatic
    private fun setLegalGuardianConsentAgree(legalGuardianConsentAgree: Boolean) {}

    @JvmStatic
    fun updateServerId(serverId: String) {
        LoggerImpl.apiCalledLog(TAG, serverId)
        // Assigning through the serverId property writes to ConfigurationImpl before push and
        // promotion are notified. That order lets their handlers read the new id; swapping it
        // would make them refresh with the old one.
        this.serverId = serverId
        PushImpl.onUpdateServerId()
        // Skipped silently when the promotion module could not be resolved.
        hivePromotion?.updatePromotionData()
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun updateGameLanguage(language: String) {
        LoggerImpl.apiCalledLog(TAG, language)
        // Like updateServerId, the language is stored before push and promotion are told about the
        // change.
        gameLanguage = language
        PushImpl.onUpdateGameLanguage()
        hivePromotion?.updatePromotionData()
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    var appId: String
        get() = ConfigurationImpl.appId
        set(value) {
            ConfigurationImpl.appId = value
        }

    @JvmStatic
    var serverId: String
        get() = ConfigurationImpl.serverId
        set(value) {
            ConfigurationImpl.serverId = value
        }

    @JvmStatic
    var gameLanguage: String
        get() = ConfigurationImpl.hiveLanguage
        set(value) {
            // The getter reads ConfigurationImpl.hiveLanguage, so whatever setHiveLanguage stores
            // from this string is what a later read returns.
            ConfigurationImpl.setHiveLanguage(value, false)
        }

    @JvmStatic
    var hiveTheme: HiveTheme
        get() = HiveTheme.getEnum(ConfigurationImpl.hiveTheme.value)
        set(value) {
            // The reverse conversion goes through the core enum's own getEnum, so its fallback
            // rule applies when the string is unknown there.
            ConfigurationImpl.hiveTheme = com.galvivo.core.configuration.HiveTheme.getEnum(value.value)
        }

    @JvmStatic
    val hiveTimeZone: String
        get() = ConfigurationImpl.hiveTimeZone.toString()

    @JvmStatic
    val hiveSDKVersion: String
        get() = Const.HIVE_SDK_VERSION

    @JvmStatic
    val referenceSDKVersion: String
        get() = ConfigurationImpl.referenceSDKVersion

    @JvmStatic
    var trackers: JSONArray
        get() = ConfigurationImpl.trackers
        set(value) {
            ConfigurationImpl.trackers = value
        }

    @JvmStatic
    val configuration: Map<String, Any>?
        get() {
            // The XML configuration file is parsed again on every read of this property. When
            // parsing fails the result is null rather than a partial map, and
            // ConfigurationImpl.toMap() is consulted only after a successful parse.
            return if (ConfigurationImpl.parseXmlConfigurationFile()) {
                ConfigurationImpl.toMap()
            } else {
                null
            }
        }

    @JvmStatic
    var companyIndex: Int
        get() = ConfigurationImpl.companyIndex
        set(value) {
            ConfigurationImpl.companyIndex = value
        }

    @JvmStatic
    var company: String
        get() = ConfigurationImpl.company
        set(value) {
            ConfigurationImpl.company = value
        }

    @JvmStatic
    var chatConnectionTimeout: Int
        get() = ConfigurationImpl.chatConnectionTimeout
        set(value) {
            ConfigurationImpl.chatConnectionTimeout = value
        }

    @JvmStatic
    var maxGameLogSize: Int
        get() = ConfigurationImpl.maxGameLogSize
        set(value) {
            ConfigurationImpl.maxGameLogSize = value
        }

    @JvmStatic
    var crossPromotionBannerShowing: Boolean
        get() = ConfigurationImpl.crossPromotionBannerShowing
        set(value) {
            ConfigurationImpl.crossPromotionBannerShowing = value
        }

    @JvmStatic
    val qqAppId: String?
        get() = ConfigurationImpl.QQAppId

    @JvmStatic
    val wechatAppId: String?
        get() = ConfigurationImpl.wechatAppId

    @JvmStatic
    val wechatAppSecret: String?
        get() = ConfigurationImpl.wechatAppSecret

    @JvmStatic
    val wechatPaymentKey: String?
        get() = ConfigurationImpl.wechatPaymentKey

    @JvmStatic
    var vkAppId: String
        get() = ConfigurationImpl.VKAppId
        set(value) {
            ConfigurationImpl.VKAppId = value
        }

    @JvmStatic
    var zone: ZoneType
        get() = ZoneType.getEnum(ConfigurationImpl.zone.value)
        set(value) {
            ConfigurationImpl.zone = HiveZoneType.getEnum(value.value)
        }

    @JvmStatic
    var permissions: Map<HIVEPermissionType, Any>
        get() = ConfigurationImpl.permissions
        set(value) {
            ConfigurationImpl.permissions = value
        }

    @JvmStatic
    var googleSignInMethod: GoogleSignInMethod
        get() = ConfigurationImpl.googleSignInMethod
        set(value) {
            ConfigurationImpl.googleSignInMethod = value
        }

    @JvmStatic
    var systemUI: Int
        get() = ConfigurationImpl.systemUI
        set(value) {
            ConfigurationImpl.systemUI = value
        }

    @JvmStatic
    var hiveOrientation: String
        get() = ConfigurationImpl.hiveOrientation.value
        set(value) {
            ConfigurationImpl.hiveOrientation = HiveOrientation.getEnum(value)
        }

    @JvmStatic
    var hiveCertificationKey: String
        get() = ConfigurationImpl.hiveCertificationKey
        set(value) {
            ConfigurationImpl.hiveCertificationKey = value
        }

    @JvmStatic
    var hiveCommunityUrl: String
        get() = ConfigurationImpl.hiveCommunityUrl
        set(value) {
            ConfigurationImpl.hiveCommunityUrl = value
        }

    @JvmStatic
    var analyticsQueueLimit: Int
        get() = ConfigurationImpl.analyticsQueueLimit
        set(value) {
            ConfigurationImpl.analyticsQueueLimit = value
        }

    @JvmStatic
    var analyticsSendLimit: Int
        get() = ConfigurationImpl.analyticsSendLimit
        set(value) {
            ConfigurationImpl.analyticsSendLimit = value
        }

    @JvmStatic
    var analyticsSendCycleSeconds: Float
        get() = ConfigurationImpl.analyticsSendCycleSeconds
        set(value) {
            ConfigurationImpl.analyticsSendCycleSeconds = value
        }

    @JvmStatic
    var facebookPermissions: List<String>?
        get() = ConfigurationImpl.facebookPermissions
        set(value) {
            ConfigurationImpl.facebookPermissions = value
        }

    @JvmStatic
    var httpConnectTimeout: Int
        get() = ConfigurationImpl.httpConnectTimeout
        set(value) {
            ConfigurationImpl.httpConnectTimeout = value
        }

    @JvmStatic
    var httpReadTimeout: Int
        get() = ConfigurationImpl.httpReadTimeout
        set(value) {
            ConfigurationImpl.httpReadTimeout = value
        }

    @JvmStatic
    fun getMetaData(key: String, forceReload: Boolean, listener: GetMetaDataListener) {
        // Only the listener's string form is logged; the key and forceReload are not. The result
        // arrives later through the listener, so the return log here marks only that the request
        // was handed off.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        ConfigurationImpl.getMetaData(key, forceReload, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /** @suppress */
    @Deprecated("4.16.2, GCPSDK4-906")
    @JvmStatic
    fun setHivePermissionViewOn(isOn: Boolean) {
        ConfigurationImpl.setHivePermissionViewOn(isOn)
    }

    /** @suppress */
    @Deprecated("4.16.2, GCPSDK4-906")
    @JvmStatic
    fun getPermissionViewData(language: HiveLanguage): Permission.PermissionViewData? {
        // Converts the public language to the core enum by its string value before the lookup;
        // null is passed through when no view data exists.
        return ConfigurationImpl.getPermissionViewData(com.galvivo.core.configuration.HiveLanguage.getEnum(language.value))
    }
}
