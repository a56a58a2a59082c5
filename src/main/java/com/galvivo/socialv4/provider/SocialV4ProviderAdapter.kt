/*
 * Defines the base class that each social provider extends, along with the profile and message
 * models and the callback interfaces the providers share. Constructing any subclass stores it in a
 * companion-level map keyed by its ProviderType, and that map is the shared state behind provider
 * lookup and lifecycle forwarding. The companion's onActivity methods fan each Activity event out
 * to every registered provider, and allDisconnect calls disconnect on each one. Most operations
 * are open with no-op bodies or fixed return values, so a subclass overrides only what it
 * supports; disconnect, getServiceName and isConnected are the only ones it must implement.
 */
package com.galvivo.socialv4.provider

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.ResultAPI
import com.galvivo.SocialV4.ProviderType
import com.galvivo.SocialV4.ViewType
import com.galvivo.base.DataModel
import org.json.JSONObject

internal abstract class SocialV4ProviderAdapter {
    /**
     * Profile records delivered through the profile listeners; every field defaults to an empty
     * string, so an unfilled field is empty text rather than null.
     */
    internal class SocialV4FacebookProfile(var uid: String = "", var email: String = "", var username: String = "", var profileImageUrl: String = "") : DataModel()
    internal class SocialV4GoogleProfile(var userId: String = "", var userToken: String = "", var email: String = "", var displayName: String = "", var profileImageUrl: String = "") : DataModel()

    /**
     * Content for Facebook messages and invitation dialogs; recipients is the only nullable field
     * and defaults to null.
     */
    internal class SocialV4FacebookMessage(var recipients: Array<String>? = null, var dialogTitle: String = "", var message: String = "", var data: String = "") : DataModel()

    val providerType: ProviderType

    // Every created provider registers itself by its type.
    constructor(providerType: ProviderType) {
        this.providerType = providerType
        // HashMap put replaces any earlier entry, so constructing a second provider of the same
        // type makes the newer one the target of lookups and lifecycle calls.
        providerMap[providerType] = this
    }

    open fun onNewIntent(intent: Intent?) {}
    open fun onCreate(savedInstanceState: Bundle?) {}
    open fun onStart() {}
    open fun onStop() {}
    open fun onResume() {}
    open fun onDestroy() {}
    abstract fun disconnect()
    open fun onSaveInstanceState(outState: Bundle?) {}
    open fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) {}
    /**
     * The Int-returning request methods default to 0 and never invoke the listener unless a
     * subclass overrides them.
     */
    open fun requestConnect(listener: SocialV4RequestListener): Int {
        return 0
    }

    open fun requestSocialConnect(listener: SocialV4RequestListener): Int {
        return 0
    }

    open fun requestUserTokenWithResponseCallback(listener: SocialV4RequestListener): Int {
        return 0
    }

    /**
     * Defaults to -101 rather than the 0 the other request methods return when not overridden.
     */
    open fun isAuthorized(listener: SocialV4RequestListener): Int {
        return -101
    }

    open fun setFacebookPermissions(jsonObject: JSONObject?, listener: SocialV4RequestListener): Int {
        return 0
    }

    abstract fun getServiceName(): String

    /**
     * On the JVM this getter would otherwise be named getServiceName() and clash with the abstract
     * function, so Java callers see it as serviceNameValue().
     */
    @get:JvmName("serviceNameValue")
    val serviceName: String
        get() = getServiceName()
    open fun getGoogleFriends(listener: SocialV4GoogleProfileListener): Int {
        return 0
    }

    open fun getGoogleUserToken(listener: SocialV4GoogleProfileListener): Int {
        return 0
    }

    open fun getMyGoogleProfile(listener: SocialV4GoogleProfileListener): Int {
        return 0
    }

    open fun getMyFacebookProfile(listener: SocialV4FacebookProfileListener) {}
    open fun getFacebookFriends(listener: SocialV4FacebookProfileListener) {}
    open fun requestReceivedInvite(params: JSONObject?, listener: SocialV4RequestListener): Int {
        return 0
    }

    open fun requestInvitationList(listener: SocialV4RequestListener) {}
    open fun requestUserProfileImage(params: JSONObject?, listener: SocialV4RequestListener): Int {
        return 0
    }

    open fun requestPlayerId(listener: SocialV4RequestListener) {}
    open fun queryWithParams(params: JSONObject?, listener: SocialV4RequestListener) {}
    open fun sendMessageFacebook(messageContents: SocialV4FacebookMessage, listener: SendMessageFacebookListener) {}
    open fun postFacebookWithContentURL(contentURL: String, listener: PostFacebookListener) {}
    open fun showInvitationDialog(inviteContents: SocialV4FacebookMessage, listener: ShowInvitationDialogListener) {}
    /**
     * Empty unless a subclass overrides it.
     */
    open val playerName: String
        get() = ""

    open fun isGamesV2(): Boolean {
        return false
    }

    open fun sendBusinessModel(listener: SocialV4RequestListener) {}
    open fun isRunningInCloud(): Boolean {
        return false
    }

    abstract fun isConnected(): Boolean

    /**
     * The getter is renamed to connected() because its default JVM name isConnected() would clash
     * with the abstract function above.
     */
    @get:JvmName("connected")
    val isConnected: Boolean
        get() = isConnected()
    open fun isLogin(): Boolean {
        return false
    }

    /**
     * The default body never calls the listener, so a provider that does not override this leaves
     * a sharePhoto caller in SocialV4Impl without a result.
     */
    open fun sharePhoto(listener: SharePhotoListener) {}

    /**
     * As with sharePhoto, the default never calls the listener, so HIVE's provider has to override
     * it for showCommunity callers to get a result.
     */
    open fun showCommunity(viewType: ViewType, url: String?, listener: ShowCommunityListener) {}

    open fun handleSocialRequestCheckRealName(optionJsonObject: JSONObject, listener: SocialSchemeListener) {}

    open fun handleSocialRequestAppExitScheme(listener: SocialSchemeListener) {}

    open fun handleSocialRequestUserAgree() {}

    open fun handleSocialIsAuthorizedScheme(listener: SocialSchemeListener) {}

    open fun handleSocialRequestUserTokenScheme(listener: SocialSchemeListener) {}

    open fun handleSocialLogoutScheme(listener: SocialSchemeListener) {}

    open fun handleSocialRequestUserProfileScheme(listener: SocialSchemeListener) {}

    open fun handleSocialRequestFriendsScheme(listener: SocialSchemeListener) {}

    open fun logout(listener: SocialV4RequestListener): Int {
        return 0
    }

    /**
     * The post, message and invitation listeners accept a null ResultAPI, while the share and
     * community listeners require a non-null one.
     */
    interface PostFacebookListener {
        fun onPostFacebook(resultAPI: ResultAPI?)
    }

    interface SendMessageFacebookListener {
        fun onSendMessageFacebook(resultAPI: ResultAPI?)
    }

    interface ShowInvitationDialogListener {
        fun onShowInvitationDialog(resultAPI: ResultAPI?, invitedUserList: List<String?>?)
    }

    internal interface SocialV4FacebookProfileListener {
        fun onProfile(resultAPI: ResultAPI, profileList: ArrayList<SocialV4FacebookProfile>?)
    }

    internal interface SocialV4GoogleProfileListener {
        fun onProfile(resultAPI: ResultAPI, profileList: ArrayList<SocialV4GoogleProfile>?)
    }

    internal interface SocialV4RequestListener {
        fun onComplete(resultAPI: ResultAPI?, responseData: String?)
    }

    internal interface SharePhotoListener {
        fun onShare(result: ResultAPI)
    }

    internal interface ShowCommunityListener {
        fun onShowCommunity(result: ResultAPI)
    }

    internal interface SocialSchemeListener {
        fun onResult(jsonObject: JSONObject)
    }

    internal companion object {
        /**
         * Holds at most one provider per ProviderType; only the constructor adds entries, and
         * nothing here removes them.
         */
        private val providerMap: HashMap<ProviderType, SocialV4ProviderAdapter> = HashMap<ProviderType, SocialV4ProviderAdapter>()
        /**
         * Iteration follows HashMap order, which is unspecified, and disconnected providers stay
         * registered.
         */
        fun allDisconnect() {
            val providers = providerMap.values.iterator()
            while (providers.hasNext()) {
                providers.next().disconnect()
            }
        }

        /**
         * HIVE, GOOGLE and GOOGLE_PLAY_GAMES resolve to fixed objects regardless of the map, while
         * FACEBOOK, QQ and the four China store types come from the map and stay null until a
         * provider of that type is constructed; any other type yields null. For example,
         * getInstance(FACEBOOK) before a Facebook adapter exists returns null, which
         * SocialV4Impl.sharePhoto turns into a CommonLibraryMissing result.
         */
        fun getInstance(providerType: ProviderType): SocialV4ProviderAdapter? {
            var instance: SocialV4ProviderAdapter? = null
            when (providerType) {
                ProviderType.HIVE -> instance = SocialV4ProviderHive
                ProviderType.FACEBOOK -> instance = providerMap[ProviderType.FACEBOOK]
                ProviderType.QQ -> instance = providerMap[ProviderType.QQ]
                ProviderType.HUAWEI -> instance = providerMap[ProviderType.HUAWEI]
                ProviderType.OPPO -> instance = providerMap[ProviderType.OPPO]
                ProviderType.VIVO -> instance = providerMap[ProviderType.VIVO]
                ProviderType.XIAOMI -> instance = providerMap[ProviderType.XIAOMI]
                ProviderType.GOOGLE -> instance = SocialV4ProviderGoogle
                ProviderType.GOOGLE_PLAY_GAMES -> instance = SocialV4ProviderGooglePlayGames
                else -> {}
            }
            return instance
        }

        /**
         * Renamed to addedChinaProviderValue so that this getter does not clash on the JVM with
         * the getAddedChinaProvider function below.
         */
        @get:JvmName("addedChinaProviderValue")
        val addedChinaProvider: SocialV4ProviderAdapter?
            get() = getAddedChinaProvider()

        fun getAddedChinaProvider(): SocialV4ProviderAdapter? {
            // Returns the first registered provider among HUAWEI, OPPO, VIVO and XIAOMI.
            var addedChinaProvider = providerMap[ProviderType.HUAWEI]
            // With HUAWEI absent but OPPO and XIAOMI both registered, the search stops at OPPO;
            // null is returned only when none of the four is registered.
            if (addedChinaProvider == null) {
                addedChinaProvider = providerMap[ProviderType.OPPO]
                if (addedChinaProvider == null) {
                    addedChinaProvider = providerMap[ProviderType.VIVO]
                    if (addedChinaProvider == null) {
                        addedChinaProvider = providerMap[ProviderType.XIAOMI]
                    }
                }
            }
            return addedChinaProvider
        }

        /**
         * Each lifecycle forwarder walks the map's current values, so only providers constructed
         * before the event receive it, and the fixed objects that getInstance returns get it only
         * if they were also registered through the constructor.
         */
        fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            for (provider in providerMap.values) {
                provider.onCreate(savedInstanceState)
            }
        }

        fun onActivityDestroyed() {
            for (provider in providerMap.values) {
                provider.onDestroy()
            }
        }

        fun onActivityNewIntent(intent: Intent?) {
            for (provider in providerMap.values) {
                provider.onNewIntent(intent)
            }
        }

        /**
         * Every registered provider receives every activity result, so each one gets request codes
         * it did not issue and has to filter them itself.
         */
        fun onActivityResult(requestCode: Int, responseCode: Int, intent: Intent?) {
            for (provider in providerMap.values) {
                provider.onResult(requestCode, responseCode, intent)
            }
        }

        fun onActivityResumed(activity: Activity) {
            for (provider in providerMap.values) {
                provider.onResume()
            }
        }

        fun onActivitySaveInstanceState(outState: Bundle?) {
            for (provider in providerMap.values) {
                provider.onSaveInstanceState(outState)
            }
        }

        fun onActivityStarted() {
            for (provider in providerMap.values) {
                provider.onStart()
            }
        }

        fun onActivityStopped() {
            for (provider in providerMap.values) {
                provider.onStop()
            }
        }
    }
}
