/*
 * Holds a fixed table of string identifiers: names of hive-* modules and, after many of them, the
 * coordinates or package names of external libraries listed with that module. Each entry is a
 * read-only property of one singleton object, so every reader sees the same values and nothing
 * here changes at runtime. Most external entries are group:artifact pairs with no version, while a
 * few are dotted names with no colon. The object has no methods and no state beyond these strings.
 */
package com.galvivo.module

object ModuleCheckName {
    /**
     * These are plain val rather than const val, so they cannot serve as annotation arguments or
     * anywhere else a compile-time constant is required. Property names keep their mixed case
     * exactly as written, for example hive_Iapv4 but Hive_Iapv4_Repayment, and references must
     * match it.
     */
    val Hive_Core = "hive-core"
    val Hive_Protocol = "hive-protocol"

    val Hive_Ui = "hive-ui"

    val Hive_Plugin_Java = "hive-plugin-java"

    val Hive_Plugin_C2s = "hive-plugin-c2s"

    /**
     * Gson stands alone, not after any hive-* name. Its value splits at the colon into group
     * com.google.code.gson and artifact gson.
     */
    val Google_Gson = "com.google.code.gson:gson"

    val Hive_Analytics = "hive-analytics"
    val Hive_Analytics_Consent_Mode = "hive-analytics-consent-mode"

    val Hive_Analytics_Adjust = "hive-analytics-provider-adjust"
    /**
     * Each provider module name is followed by the external entries listed with it. Here
     * hive-analytics-provider-adjust has one coordinate, while the Facebook group below lists
     * five.
     */
    val Adjust_Sdk = "com.adjust.sdk:adjust-android"

    val hive_Analytics_AppsFlyer = "hive-analytics-provider-appsflyer"
    val appsflyer_Sdk = "com.appsflyer:af-android-sdk"

    val Hive_Analytics_Firebase = "hive-analytics-provider-firebase"
    val Firebase_Analytics = "com.google.firebase:firebase-analytics"

    val Hive_Analytics_Singular = "hive-analytics-provider-singular"
    val Singular_Sdk = "com.singular.sdk:singular_sdk"

    val Hive_Analytics_Airbridge = "hive-analytics-provider-airbridge"
    val Airbridge_Sdk = "io.airbridge:sdk-android"

    val Hive_Authv4 = "hive-authv4"
    val hive_Authv4_Adult_Confirm = "hive-authv4-adult-confirm"
    val hive_Authv4_Device_Management = "hive-authv4-device-management"
    val hive_Authv4_Google_Recaptcha = "hive-authv4-google-recaptcha"
    val play_Services_Recaptcha = "com.google.android.recaptcha:recaptcha"
    val hive_Authv4_Google_Inappupdate = "hive-authv4-google-inappupdate"
    val google_Play_Appupdate = "com.google.android.play:app-update"
    val hive_Authv4_Identity_Verification = "hive-authv4-identity-verification"
    val Hive_Authv4_Real_Name_Verification = "hive-authv4-real-name-verification"

    val Hive_Authv4_Apple_Signin = "hive-authv4-provider-apple-signin"

    val Hive_Authv4_Facebook = "hive-authv4-provider-facebook"
    val Facebook_Core = "com.facebook.android:facebook-core"
    val Facebook_Common = "com.facebook.android:facebook-common"
    val Facebook_Login = "com.facebook.android:facebook-login"
    val Facebook_Share = "com.facebook.android:facebook-share"
    /**
     * Unlike the four Facebook entries above it, this value has no colon and a different prefix,
     * so it is not in group:artifact form.
     */
    val Facebook_Graphapi = "facebooksdk.graphapi"

    val hive_Authv4_Google_Playgames = "hive-authv4-provider-google-playgames"
    val play_Services_Gamesv2 = "com.google.android.gms:play-services-games-v2"

    val hive_Authv4_Google_Signin = "hive-authv4-provider-google-signin"
    val play_Services_Auth = "com.google.android.gms:play-services-auth"
    val hive_Authv4_Google_Credential_Signin = "hive-authv4-provider-google-credential-signin"
    val credential_Play_Services_Auth = "androidx.credentials:credentials-play-services-auth"

    val hive_Authv4_Hive_Membership = "hive-authv4-provider-hive-membership"

    val Hive_Authv4_Huawei = "hive-authv4-provider-huawei"
    val Huawei_Hwid = "com.huawei.hms.client.service.name:hwid"
    val Huawei_Agconnect_Core = "com.huawei.agconnect:agconnect-core"
    val Huawei_Hms_Game = "com.huawei.hms:game"

    val Hive_Authv4_Line = "hive-authv4-provider-line"
    val Linesdk = "com.linecorp.linesdk:linesdk"

    val Hive_Authv4_Qq = "hive-authv4-provider-qq"
    /**
     * This is a dotted package-style name with no artifact part, like the Onestore, Dodo, Samsung
     * and Hercules entries further down.
     */
    val Tencent_Connect_Common = "com.tencent.connect.common"

    /**
     * Several provider modules, namely Steam, Telegram, VK, Weverse and X, have no external entry
     * next to them.
     */
    val Hive_Authv4_Steam = "hive-authv4-provider-steam"

    val Hive_Authv4_Telegram = "hive-authv4-provider-telegram"

    val Hive_Authv4_Vk = "hive-authv4-provider-vk"

    val Hive_Authv4_Wechat = "hive-authv4-provider-wechat"
    val Tencent_Opensdk = "com.tencent.mm.opensdk:wechat-sdk-android-without-mta"

    val Hive_Authv4_Weverse = "hive-authv4-provider-weverse"

    val Hive_Authv4_X = "hive-authv4-provider-x"

    val hive_Iapv4 = "hive-iapv4"
    val Hive_Iapv4_Repayment = "hive-iapv4-repayment"

    val Hive_Iapv4_Amazon = "hive-iapv4-market-amazon"
    val Amazon_Appstore_Sdk = "com.amazon.device:amazon-appstore-sdk"

    val hive_Iapv4_Google = "hive-iapv4-market-google"
    val billing_Client = "com.android.billingclient:billing"

    val Hive_Iapv4_HiveStore = "hive-iapv4-market-hivestore"

    val Hive_Iapv4_Huawei = "hive-iapv4-market-huawei"
    val Huawei_Iap = "com.huawei.hms:iap"

    val Hive_Iapv4_Lebi = "hive-iapv4-market-lebi"

    val Hive_Iapv4_Onestore = "hive-iapv4-market-onestore"
    val Onestorecrop_Sdk = "com.onestorecorp.sdk"

    val Hive_Iapv4_Onestorev4 = "hive-iapv4-market-onestore-v4"
    val Skplanet_Dodo_Iapplugin = "com.skplanet.dodo.IapPlugin"

    val Hive_Iapv4_Samsung = "hive-iapv4-market-samsung"
    val Samsung_Sdk_Iap = "com.samsung.android.sdk.iap"

    val Hive_Promotion = "hive-promotion"

    val hive_Promotion_Google_Inappreview = "hive-promotion-google-inappreview"
    val google_Play_Review = "com.google.android.play:review"

    val Hive_Push = "hive-push"

    val hive_Push_Google_Fcm = "hive-push-google-fcm"
    val firebase_Messaging = "com.google.firebase:firebase-messaging"

    val Hive_Push_Amazon_Adm = "hive-push-amazon-adm"

    val Hive_Chat = "hive-chat"

    val Hive_Datastore = "hive-datastore"

    val Hive_MatchMaking = "hive-matchmaking"

    val hive_Hercules = "hive-hercules"
    /**
     * This is a class-style name rather than a coordinate. The two Play services coordinates after
     * it are also listed under hive-hercules, giving that group three external entries.
     */
    val hercules_Security = "com.daldavel.security.Hercules"
    val Play_Services_Ads_Identifier = "com.google.android.gms:play-services-ads-identifier"
    val Play_Services_Analytics = "com.google.android.gms:play-services-analytics"

    /**
     * From here to the end, the entries are AndroidX and Kotlin coroutine coordinates with no
     * hive-* module name before them.
     */
    val Androidx_Appcompat = "androidx.appcompat:appcompat"
    val Androidx_Cardview = "androidx.cardview:cardview"

    val Androidx_Browser = "androidx.browser:browser"

    val Androidx_Core = "androidx.core:core"
    val Androidx_Emoji2 = "androidx.emoji2:emoji2"
    val Androidx_Startup = "androidx.startup:startup-runtime"

    val Androidx_Recyclerview = "androidx.recyclerview:recyclerview"

    val Kotlinx_Coroutines_Core = "org.jetbrains.kotlinx:kotlinx-coroutines-core"

    val Kotlinx_Coroutines_Android = "org.jetbrains.kotlinx:kotlinx-coroutines-android"
    /**
     * The three lifecycle entries share the androidx.lifecycle group and differ only in the
     * artifact after the colon.
     */
    val Androidx_Lifecycle_Runtime = "androidx.lifecycle:lifecycle-runtime-ktx"
    val Androidx_Lifecycle_Viewmodel = "androidx.lifecycle:lifecycle-viewmodel-ktx"
    val Androidx_Lifecycle_Livedata = "androidx.lifecycle:lifecycle-livedata-ktx"
}
