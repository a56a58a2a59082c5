/*
 * Holds the login token pair as one process-wide object and renews it. refresh() sends a
 * refresh_token grant with the app id, device id and client id, and on success replaces both
 * tokens in place; removeToken clears them. readResolve keeps deserialization from creating a
 * second instance.
 */
package com.galvivo.auth

import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.OauthToken
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.standalone.HiveLifecycle
import java.io.Serializable
import com.galvivo.protocol.logincenter.OauthToken as LoginCenterOauthToken

object AuthAccount : OauthToken(), Serializable {
    private const val serialVersionUID = 23852034980234L

    override fun refresh(): Boolean {
        LoggerImpl.d("[AuthAccount] refresh()")

        val protocol = Protocol<LoginCenterOauthToken>().apply {
            autoRefreshOauthToken = false
            setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            setParam(HiveKeys.KEY_did, HiveLifecycle.did)
            setParam(HiveKeys.KEY_grant_type, "refresh_token")
            setParam(HiveKeys.KEY_client_id, Configuration.primaryClientId)

            setParam(HiveKeys.KEY_refresh_token, refreshToken)
        }

        // The result of request() is read at once, so refresh() waits for the server's answer on
        // the calling thread.
        val oauthToken = protocol.request() as LoginCenterOauthToken

        val response: LoginCenterOauthToken.OauthTokenResponse = oauthToken.response
        // On success both tokens are replaced together. On failure the old pair is kept, and only
        // the error and errno are logged.
        return if (response.isSuccess) {
            accessToken = response.accessToken
            refreshToken = response.refreshToken

            LoggerImpl.d("[AuthAccount] refresh() success.")

            true
        } else {
            LoggerImpl.w("[AuthAccount] refresh() failed: " + response.error + "(" + response.errno + ")\n")
            false
        }
    }

    /**
     * Clears both tokens in memory only; no request is sent.
     */
    fun removeToken() {
        LoggerImpl.d("[AuthAccount] Remove OAuthToken")

        accessToken = null
        refreshToken = null
    }

    /**
     * Returning the object itself makes a deserialized copy give way to the singleton, so all code
     * keeps sharing one token pair.
     */
    @Suppress("SameReturnValue")
    private fun readResolve(): Any {
        return AuthAccount
    }
}
