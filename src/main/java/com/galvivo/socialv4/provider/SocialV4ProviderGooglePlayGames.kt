/*
 * Bridges a lazily resolved Google Play Games module into the social provider adapter. Both token
 * paths call the module's signIn and turn its token-or-error callback into either a scheme JSON
 * reply or a ResultAPI result. Without the module, isConnected is false and neither listener is
 * ever called.
 */
package com.galvivo.socialv4.provider

import com.galvivo.ResultAPI
import com.galvivo.SocialV4
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderGooglePlayGames
import org.json.JSONObject

internal object SocialV4ProviderGooglePlayGames : SocialV4ProviderAdapter(SocialV4.ProviderType.GOOGLE_PLAY_GAMES) {

    /**
     * Resolved once on first use; a missing or differently typed module yields null, which
     * isGamesV2 reports as false.
     */
    private val googlePlayGames by lazy { HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as? ProviderGooglePlayGames }

    override fun isGamesV2() = googlePlayGames != null
    override fun isConnected() = googlePlayGames?.lastAuthenticated() ?: false

    override fun disconnect() {
    }

    override fun getServiceName(): String = "googlepgs"

    override fun handleSocialRequestUserTokenScheme(listener: SocialSchemeListener) {
        googlePlayGames?.let { googlePlayGames ->
            googlePlayGames.signIn { token, errMessage ->
                val json = runCatching {
                    JSONObject().apply {
                        put("service", getServiceName())
                        put("type", "social/request_user_token")
                        if (token != null) {
                            put("token", token)
                            put("error_code", 0)
                        } else {
                            // A null token gives error code -9 with no token key; if building the
                            // JSON throws, an empty object is sent instead.
                            put("error_code", -9)
                            LoggerImpl.w("handleSocialRequestUserTokenScheme: $errMessage")
                        }
                    }
                }.getOrElse { JSONObject() }

                listener.onResult(json)
            }
        }
    }

    override fun requestPlayerId(listener: SocialV4RequestListener) {
        this.googlePlayGames?.signIn { token, errMessage ->
            if (token?.isNotBlank() == true) {
                listener.onComplete(ResultAPI(), JSONObject().apply {
                    put("token", token)
                }.toString())
            } else {
                listener.onComplete(ResultAPI(-8, ResultAPI.Code.AuthV4GoogleResponseFailPGSGetPlayerId, errMessage), "")
            }
        }
    }
}
