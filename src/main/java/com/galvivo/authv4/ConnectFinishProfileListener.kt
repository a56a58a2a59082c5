/*
 * Finishes a connect call once the profile lookup returns. If the first profile matches the local
 * player, its name and image are copied onto the local player info and saved. The connect result
 * and conflict player given at construction are then reported to the caller on the main looper.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

internal class ConnectFinishProfileListener(
    private val localPlayerInfo: AuthV4.PlayerInfo,
    private val fApiName: String,
    private val connectResult: ResultAPI,
    private val listener: AuthV4.AuthV4ConnectListener?,
    private val conflictPlayer: AuthV4.PlayerInfo?
) : AuthV4.AuthV4GetProfileListener {
    
    override fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<AuthV4.ProfileInfo>?) {
        if (result.isSuccess && profileInfoList != null && profileInfoList.isNotEmpty()) {
            // Only the first profile is used, because the request asks for the local player alone.
            val profileInfo = profileInfoList[0]
            // A profile for any other player id leaves the local info unchanged and unsaved.
            if (localPlayerInfo.playerId.toLong() == profileInfo.playerId) {
                localPlayerInfo.playerName = profileInfo.playerName
                localPlayerInfo.playerImageUrl = profileInfo.playerImageUrl

                AuthV4Account.writePlayerInfo(localPlayerInfo)
            }
        }

        // This runs whether or not the lookup succeeded. The lookup's own result is never passed
        // to the connect listener.
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, connectResult.toString())
            listener?.onAuthV4Connect(connectResult, conflictPlayer)
        }
    }
}
