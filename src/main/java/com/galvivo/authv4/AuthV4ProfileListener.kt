/*
 * Receives a profile lookup result and resumes the waiting coroutine with null whatever the
 * outcome. When the first returned profile has this player's id, it first copies that profile's
 * name and image URL into the player record and saves the record.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class AuthV4ProfileListener(
    private val playerInfo: AuthV4.PlayerInfo,
    private val cont: CancellableContinuation<Any?>
) : AuthV4.AuthV4GetProfileListener {
    override fun onAuthV4GetProfile(
        getProfileResult: ResultAPI,
        profileInfoList: ArrayList<AuthV4.ProfileInfo>?
    ) {
        if (getProfileResult.isSuccess && profileInfoList != null && profileInfoList.isNotEmpty()) {
            val profileInfo = profileInfoList[0]

            // A first profile with another player id is ignored, so the record is neither changed
            // nor written.
            if (playerInfo.playerId == profileInfo.playerId) {
                playerInfo.playerName = profileInfo.playerName
                playerInfo.playerImageUrl = profileInfo.playerImageUrl

                AuthV4Account.writePlayerInfo(playerInfo)
            }
        }

        if (cont.isActive) {
            cont.resume(null)
        }
    }
}
