/*
 * Declares a source-only marker annotation for parameters and type uses that hold a module
 * interface name. A companion supplies one string constant for each known module interface,
 * grouped by area: service, analytics, auth, chat, data store, matchmaking, hercules, in-app
 * purchase, promotion, push, user engagement, social and plugin. Each constant is computed from a
 * class literal rather than written out. The first read of any one of them initializes the
 * companion, which evaluates every entry in declaration order. Nothing changes after that, and no
 * call order is required.
 */
package com.galvivo.module

import com.galvivo.module.interfaces.GoogleBase
import com.galvivo.module.interfaces.HiveAnalytics
import com.galvivo.module.interfaces.HiveAuth
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.module.interfaces.HiveChat
import com.galvivo.module.interfaces.HiveDataStore
import com.galvivo.module.interfaces.HiveHercules
import com.galvivo.module.interfaces.HiveIapV4
import com.galvivo.module.interfaces.HiveMatchMaking
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.module.interfaces.HiveSocial
import com.galvivo.module.interfaces.HiveSocialV4
import com.galvivo.module.interfaces.HiveUserEngagement
import com.galvivo.module.interfaces.analytics.ConsentMode
import com.galvivo.module.interfaces.analytics.ProviderAdjust
import com.galvivo.module.interfaces.analytics.ProviderAirbridge
import com.galvivo.module.interfaces.analytics.ProviderAppsFlyer
import com.galvivo.module.interfaces.analytics.ProviderFirebase
import com.galvivo.module.interfaces.analytics.ProviderSingular
import com.galvivo.module.interfaces.authv4.AdultConfirm
import com.galvivo.module.interfaces.authv4.DeviceManagement
import com.galvivo.module.interfaces.authv4.GoogleInAppUpdate
import com.galvivo.module.interfaces.authv4.GoogleRecaptcha
import com.galvivo.module.interfaces.authv4.IdentityVerification
import com.galvivo.module.interfaces.authv4.RealNameVerification
import com.galvivo.module.interfaces.authv4.provider.ProviderAppleSignIn
import com.galvivo.module.interfaces.authv4.provider.ProviderFacebook
import com.galvivo.module.interfaces.authv4.provider.ProviderFacebookCloudGame
import com.galvivo.module.interfaces.authv4.provider.ProviderGoogleCredentialSignIn
import com.galvivo.module.interfaces.authv4.provider.ProviderGooglePlayGames
import com.galvivo.module.interfaces.authv4.provider.ProviderGoogleSignIn
import com.galvivo.module.interfaces.authv4.provider.ProviderHiveMembership
import com.galvivo.module.interfaces.authv4.provider.ProviderHuawei
import com.galvivo.module.interfaces.authv4.provider.ProviderLine
import com.galvivo.module.interfaces.authv4.provider.ProviderOppo
import com.galvivo.module.interfaces.authv4.provider.ProviderQq
import com.galvivo.module.interfaces.authv4.provider.ProviderSteam
import com.galvivo.module.interfaces.authv4.provider.ProviderTelegram
import com.galvivo.module.interfaces.authv4.provider.ProviderVivo
import com.galvivo.module.interfaces.authv4.provider.ProviderVk
import com.galvivo.module.interfaces.authv4.provider.ProviderWeChat
import com.galvivo.module.interfaces.authv4.provider.ProviderWeverse
import com.galvivo.module.interfaces.authv4.provider.ProviderX
import com.galvivo.module.interfaces.authv4.provider.ProviderXiaomi
import com.galvivo.module.interfaces.iapv4.Repayment
import com.galvivo.module.interfaces.iapv4.market.MarketAmazon
import com.galvivo.module.interfaces.iapv4.market.MarketFacebookCloudGame
import com.galvivo.module.interfaces.iapv4.market.MarketGoogle
import com.galvivo.module.interfaces.iapv4.market.MarketHiveStore
import com.galvivo.module.interfaces.iapv4.market.MarketHuawei
import com.galvivo.module.interfaces.iapv4.market.MarketLebi
import com.galvivo.module.interfaces.iapv4.market.MarketOneStore
import com.galvivo.module.interfaces.iapv4.market.MarketOneStoreV4
import com.galvivo.module.interfaces.iapv4.market.MarketOppo
import com.galvivo.module.interfaces.iapv4.market.MarketSamsung
import com.galvivo.module.interfaces.iapv4.market.MarketVivo
import com.galvivo.module.interfaces.iapv4.market.MarketXiaomi
import com.galvivo.module.interfaces.plugin.C2s
import com.galvivo.module.interfaces.promotion.GoogleInAppReview
import com.galvivo.module.interfaces.push.AmazonAdm
import com.galvivo.module.interfaces.push.FacebookCloudGameA2u
import com.galvivo.module.interfaces.push.GoogleFcm

/**
 * With SOURCE retention the annotation is dropped at compile time, so reflection cannot see it at
 * runtime; it only marks intent for readers and source-level tooling. The TYPE target lets it sit
 * on a type use, such as a generic argument, as well as on a plain parameter. The annotation
 * declares no parameters of its own, so it carries no value; the names it refers to live in the
 * companion.
 */
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.TYPE)
@Retention(AnnotationRetention.SOURCE)
annotation class HiveModuleName {
    /**
     * Each value is the fully qualified JVM class name of a module interface, for example
     * "com.galvivo.module.interfaces.HiveAuthV4". Deriving it from the class reference keeps the
     * string in step with renames and package moves, where a hand-written literal would silently
     * go stale.
     */
    companion object {
        // service
        val Service_Google_Base = GoogleBase::class.java.name

        // analytics
        val Analytics = HiveAnalytics::class.java.name
        /**
         * These are plain vals rather than const vals because Class.getName is a runtime call, not
         * a compile-time constant, so none of them can be passed as an annotation argument.
         * Evaluating a class literal needs the class to resolve. If any imported interface is
         * missing at runtime, the whole companion fails to initialize, not just that one entry.
         */
        val Analytics_Consent_Mode = ConsentMode::class.java.name
        /**
         * The prefix here starts lowercase while neighbouring entries start uppercase, so each
         * reference must use the exact spelling shown.
         */
        val analytics_Provider_Adjust = ProviderAdjust::class.java.name
        val analytics_Provider_AppsFlyer = ProviderAppsFlyer::class.java.name
        val analytics_Provider_Firebase = ProviderFirebase::class.java.name
        val analytics_Provider_Singular = ProviderSingular::class.java.name
        val analytics_Provider_Airbridge = ProviderAirbridge::class.java.name

        // auth
        val Auth = HiveAuth::class.java.name

        // v4 auth
        val AuthV4 = HiveAuthV4::class.java.name
        /**
         * Assuming a top-level interface, this yields
         * "com.galvivo.module.interfaces.authv4.AdultConfirm", with the authv4 package segment
         * that the plain AuthV4 entry lacks.
         */
        val AuthV4_Adult_Confirm = AdultConfirm::class.java.name
        val AuthV4_Device_Management = DeviceManagement::class.java.name
        val AuthV4_Google_InAppUpdate = GoogleInAppUpdate::class.java.name
        val AuthV4_Google_Recaptcha = GoogleRecaptcha::class.java.name
        val AuthV4_Identity_Verification = IdentityVerification::class.java.name
        val AuthV4_Real_Name_Verification = RealNameVerification::class.java.name
        /**
         * Provider entries resolve into the authv4.provider package; authV4_Provider_X, for
         * instance, yields a name ending in ".authv4.provider.ProviderX".
         */
        val authV4_Provider_Apple_SignIn = ProviderAppleSignIn::class.java.name
        val authV4_Provider_Facebook = ProviderFacebook::class.java.name
        val AuthV4_Provider_FacebookCloudGame = ProviderFacebookCloudGame::class.java.name
        val authV4_Provider_Google_PlayGames = ProviderGooglePlayGames::class.java.name
        val authV4_Provider_Google_SignIn = ProviderGoogleSignIn::class.java.name
        /**
         * The Google play-games, sign-in and credential sign-in entries each name a different
         * interface, so their strings never compare equal.
         */
        val AuthV4_Provider_Google_Credential_SignIn = ProviderGoogleCredentialSignIn::class.java.name
        val authV4_Provider_Hive_Membership = ProviderHiveMembership::class.java.name
        val authV4_Provider_Huawei = ProviderHuawei::class.java.name
        val authV4_Provider_Line = ProviderLine::class.java.name
        val AuthV4_Provider_Oppo = ProviderOppo::class.java.name
        val authV4_Provider_Qq = ProviderQq::class.java.name
        val authV4_Provider_Steam = ProviderSteam::class.java.name
        val AuthV4_Provider_Telegram = ProviderTelegram::class.java.name
        val AuthV4_Provider_Vivo = ProviderVivo::class.java.name
        val authV4_Provider_Vk = ProviderVk::class.java.name
        val authV4_Provider_WeChat = ProviderWeChat::class.java.name
        val authV4_Provider_Weverse = ProviderWeverse::class.java.name
        val authV4_Provider_X = ProviderX::class.java.name
        val AuthV4_Provider_Xiaomi = ProviderXiaomi::class.java.name

        // chat
        val Chat = HiveChat::class.java.name

        // data store
        val DataStore = HiveDataStore::class.java.name

        // matchmaking
        val MatchMaking = HiveMatchMaking::class.java.name

        // hercules
        val Hercules = HiveHercules::class.java.name

        // v4 iap
        val IapV4 = HiveIapV4::class.java.name
        /**
         * Repayment comes from the iapv4 package, while the market entries below come from
         * iapv4.market, so the two kinds differ by one package segment.
         */
        val IapV4_Repayment = Repayment::class.java.name
        val IapV4_Market_Amazon = MarketAmazon::class.java.name
        val IapV4_Market_Facebook_CloudGame = MarketFacebookCloudGame::class.java.name
        val IapV4_Market_Google = MarketGoogle::class.java.name
        val IapV4_Market_HiveStore = MarketHiveStore::class.java.name
        val IapV4_Market_Huawei = MarketHuawei::class.java.name
        val IapV4_Market_Lebi = MarketLebi::class.java.name
        val IapV4_Market_OneStore = MarketOneStore::class.java.name
        /**
         * MarketOneStore and MarketOneStoreV4 are distinct interfaces, so this string and
         * IapV4_Market_OneStore differ only in the trailing V4 of the simple name.
         */
        val iapV4_Market_OneStoreV4 = MarketOneStoreV4::class.java.name
        val IapV4_Market_Oppo = MarketOppo::class.java.name
        val IapV4_Market_Samsung = MarketSamsung::class.java.name
        val IapV4_Market_Vivo = MarketVivo::class.java.name
        val IapV4_Market_Xiaomi = MarketXiaomi::class.java.name

        // promotion
        val Promotion = HivePromotion::class.java.name
        /**
         * The in-app review interface is imported from the promotion package, so its name differs
         * from Promotion's in both package and simple name.
         */
        val Promotion_Google_InAppReview = GoogleInAppReview::class.java.name

        // push
        val Push_Amazon_Adm = AmazonAdm::class.java.name
        /**
         * The push entries have no top-level Hive push interface alongside them. Each one names an
         * interface in the push package directly.
         */
        val Push_FacebookCloudGame_A2u = FacebookCloudGameA2u::class.java.name
        /**
         * For a top-level interface, this yields "com.galvivo.module.interfaces.push.GoogleFcm".
         */
        val Push_Google_Fcm = GoogleFcm::class.java.name

        // user engagement
        val UserEngagement = HiveUserEngagement::class.java.name

        // social
        val Social = HiveSocial::class.java.name

        // v4 social
        val SocialV4 = HiveSocialV4::class.java.name

        // plugin
        val Plugin_C2s = C2s::class.java.name
    }
}
