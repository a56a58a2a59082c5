/*
 * Passes the game, device and player ids to the Hercules security SDK. The setters only act after
 * initialize() has succeeded with a non-blank game id. Each value is logged twice: dL includes the
 * value and dR omits it. Calls made before initialization, or with a null id, are logged as errors
 * and dropped rather than queued.
 */
package com.galvivo.hercules

import com.daldavel.security.Hercules
import com.galvivo.HiveActivity
import com.galvivo.core.Configuration
import com.galvivo.logger.LoggerImpl

object ProviderHercules {
    /**
     * Set only after the SDK initialize call returns and never reset. A failed or skipped
     * initialize leaves both setters inert.
     */
    private var isInitialized: Boolean = false

    fun initialize() {
        val gameId = Configuration.gameId
        // isBlank rejects "" and whitespace-only ids like "  ", so the SDK is never initialized
        // with them.
        if (gameId.isBlank()) {
            LoggerImpl.e("[Hercules] ProviderHercules Not set game id.")
        } else {
            LoggerImpl.dL("[Hercules] ProviderHercules initialize. gameId : $gameId")
            LoggerImpl.dR("[Hercules] ProviderHercules initialize. gameId")
            Hercules.initialize(HiveActivity.recentActivity, gameId)
            isInitialized = true
        }
    }

    /**
     * An empty string passes the null check and is forwarded to the SDK.
     */
    fun setDeviceId(deviceId: String?) {
        if (!isInitialized) {
            LoggerImpl.e("[Hercules] ProviderHercules setDeviceId() Not initialized")
            return
        }

        if (deviceId == null) {
            LoggerImpl.e("[Hercules] ProviderHercules Not set device id.")
            return
        } else {
            LoggerImpl.dL("[Hercules] ProviderHercules setDeviceId : $deviceId")
            LoggerImpl.dR("[Hercules] ProviderHercules setDeviceId")
            Hercules.setDeviceId(deviceId)
        }
    }

    fun setPlayerId(playerId: String?) {
        if (!isInitialized) {
            LoggerImpl.e("[Hercules] ProviderHercules setPlayerId() Not initialized")
            return
        }

        if (playerId == null) {
            LoggerImpl.e("[Hercules] ProviderHercules Not set player id.")
            return
        } else {
            LoggerImpl.dL("[Hercules] ProviderHercules setPlayerId : $playerId")
            LoggerImpl.dR("[Hercules] ProviderHercules setPlayerId")
            Hercules.setPlayerId(playerId)
        }
    }
}
