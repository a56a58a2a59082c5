/*
 * Calls the agreement-determine-base-player provision request for the held player only when the
 * configuration flag is set, and returns its result pair; when the flag is unset it only logs the
 * skip.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.provision.AgreementDetermineBasePlayer

internal class AgreementDetermineBasePlayerFlow(private val playerInfo: AuthV4.PlayerInfo) {
    suspend operator fun invoke(): Pair<ResultAPI, AgreementDetermineBasePlayer>? {
        return if (ConfigurationImpl.isAgreementDetermineBaseAccount) {
            LoggerImpl.i(
                AuthV4.TAG,
                "[onSignInFinish. /provision/agreement-determine-base-player 통신]"
            )
            AuthV4Network.Provision.agreementDetermineBasePlayer(playerInfo)
        } else {
            LoggerImpl.i(
                AuthV4.TAG,
                "[onSignInFinish. Skip, /provision/agreement-determine-base-player 통신]"
            )
            // Null rather than a failed result lets callers tell a skipped request from one that
            // ran.
            null
        }
    }
}
