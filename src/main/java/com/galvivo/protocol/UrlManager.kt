package com.galvivo.protocol

import com.galvivo.core.Configuration
import org.json.JSONObject

/**
 * Builds every URL the SDK requests from ONE server address, [Configuration.serverUrl] (a setting of the
 * configuration file), as `<server>/<group>/<name>`. A mirror map set from provisioning replaces a host
 * that failed with its mirror.
 */
object UrlManager {
    private var mirrorHosts: Map<String, String> = emptyMap()

    private fun url(group: String, name: String) = "${Configuration.serverUrl.trimEnd('/')}/$group/$name"

    /**
     * [json] maps a host to its mirror host, e.g. {"api.example": "api-mirror.example"}.
     */
    fun setMirrorUrl(json: JSONObject) {
        mirrorHosts = json.keys().asSequence().associateWith { json.optString(it) }.filterValues { it.isNotBlank() }
    }

    /**
     * The same URL on the mirror host, or null when [url]'s host has no mirror.
     */
    fun getMirrorUrl(url: String): String? {
        val uri = try { java.net.URI(url) } catch (e: Exception) { return null }
        val mirror = mirrorHosts[uri.host ?: return null] ?: return null
        return java.net.URI(uri.scheme, uri.userInfo, mirror, uri.port, uri.path, uri.query, uri.fragment).toString()
    }

    object Provision {
        fun getMetadataInitInteraction() = url("provision", "metadata_init_interaction")
    }

    object LoginCenter {
        fun getUid() = url("logincenter", "get_uid")
        fun getVid() = url("logincenter", "get_vid")
        fun guestLogin() = url("logincenter", "guest_login")
        fun login() = url("logincenter", "login")
        fun logout() = url("logincenter", "logout")
        fun signOut() = url("logincenter", "sign_out")
        fun preLogin() = url("logincenter", "pre_login")
        fun update() = url("logincenter", "update")
        fun oauthToken() = url("logincenter", "oauth_token")
    }

    /** The active-user APIs, one path per `api` name the request carries. */
    object ActiveUser {
        fun getUrl(api: String) = url("activeuser", api)
    }

    object AdultConfirm {
        fun getAdultCheck() = url("adultconfirm", "adult_auth_check")
    }

    /** The social APIs; [path] is the API's path, e.g. "user/me". */
    object SocialApi {
        fun getUrl(path: String) = url("socialapi", path)
    }

    object SocialFriendApi {
        fun getUrl(path: String) = url("socialfriendapi", path)
    }

    object SocialOtherApi {
        fun getUrl(path: String) = url("socialotherapi", path)
    }

    /** The social web pages the SDK opens in its WebViews. */
    object SocialWeb {
        val server get() = url("socialweb", "").trimEnd('/')
        val login get() = url("socialweb", "auth")
        val logout get() = url("socialweb", "auth/logout_proc")
        val guestAcquire get() = url("socialweb", "guest")
        val guestBind get() = url("socialweb", "guest/bind")
        val home get() = url("socialweb", "home")
        val game get() = url("socialweb", "game")
        val profile get() = url("socialweb", "profile")
        /** A page path is appended to this. */
        val undefinedRequest get() = url("socialweb", "")
    }

    object SocialFriendWeb {
        val message get() = url("socialfriendweb", "message")
        /** A page path is appended to this. */
        val undefinedRequest get() = url("socialfriendweb", "")
    }

    object CustomerCenter {
        val inquiry get() = url("customercenter", "inquiry")
    }

    object Chatbot {
        val chat get() = url("chatbot", "chat")
    }
}
