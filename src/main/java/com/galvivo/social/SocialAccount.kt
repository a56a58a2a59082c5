/*
 * Holds the account's OAuth access and refresh tokens as one object and renews them with an
 * AcaGetAuthToken request. refresh() sends the stored refresh token as a refresh_token grant and,
 * on success, replaces both tokens.
 */
package com.galvivo.social

import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.OauthToken
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.socialapi.AcaGetAuthToken
import java.io.Serializable

/**
 * Hive 계정 OAuthToken 관리
 *
 */
object SocialAccount : OauthToken(), Serializable {
    private const val serialVersionUID = 14305830495823L

    /**
     * OAthToken 갱신
     *
     * @return true when refresh success.
     */
    override fun refresh(): Boolean {
        LoggerImpl.d("[SocialAccount] refresh()")

        val protocol = Protocol<AcaGetAuthToken> { SocialAccountRefreshRequestProvider() }
        // Automatic token refresh is turned off for the request that performs the refresh itself.
        protocol.autoRefreshOauthToken = false
        protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.peppermintInitAppId)
        protocol.setParam(HiveKeys.KEY_client_id, Configuration.primaryClientId)
        protocol.setParam(HiveKeys.KEY_grant_type, "refresh_token")
        protocol.setParam(HiveKeys.KEY_code, refreshToken)

        // Inside apply the response is the receiver, so bare accessToken and refreshToken read the
        // response while the SocialAccount prefix writes this object.
        protocol.request().response.apply {
            // Both tokens change together and only on success; on failure the old pair stays and
            // false is returned.
            return if (isSuccess) {
                SocialAccount.accessToken = this.accessToken
                SocialAccount.refreshToken = this.refreshToken
                LoggerImpl.d("[SocialAccount] refresh() success.")
                true
            } else {
                LoggerImpl.w("[SocialAccount] refresh() failed: $resMsg($resCode)\n")
                false
            }
        }
    }

    /**
     * 계정의 OAuthToken 을 삭제
     *
     */
    fun removeToken() {
        LoggerImpl.d("[SocialAccount] Remove OAuthToken")
        // Both tokens are cleared together, so neither is left without the other.
        accessToken = null
        refreshToken = null
    }

    /**
     * Deserialization returns the existing object instead of creating a second SocialAccount.
     */
    private fun readResolve(): Any = SocialAccount
}
