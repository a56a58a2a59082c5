/*
 * Abstract base for OAuth tokens that tracks the most recently set one in a shared companion
 * field. It hands out an access token after refreshing it through the subclass when its JWT is
 * expired or unreadable.
 */
package com.galvivo.core

import java.io.Serializable

@Suppress("MemberVisibilityCanBePrivate")
abstract class OauthToken : Serializable {
    companion object {
        var currentOauthToken: OauthToken? = null
    }

    var accessToken: String? = null
        set(value) {
            field = value
            // Assigning null clears the shared current token even when another instance is
            // current.
            currentOauthToken = if (value != null) this else null
        }

    var refreshToken: String? = null

    fun isExpire(margin: Int = 0): Boolean {
        val result = runCatching {
            val decoded = Jwt(accessToken ?: return true)
            decoded.isExpire(margin)
        }
        result.onFailure {
            Logger.w("JWT decoded Exception: $it")
        }
        return result.getOrDefault(true)
    }

    abstract fun refresh(): Boolean

    /**
     * The access token, refreshed first when it has expired; null when that refresh fails.
     */
    fun requestAccessToken(): String? = if (isExpire() && !refresh()) null else accessToken
}
