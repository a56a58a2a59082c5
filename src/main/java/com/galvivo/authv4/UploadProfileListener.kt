/*
 * Runs when a provider's profile fetch completes and reports one result to the callback. If the
 * provider is logged in, its image and name are uploaded for the player and the callback receives
 * the upload result. Otherwise nothing is uploaded and the fetch result is passed on unchanged.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.logger.LoggerImpl

internal class UploadProfileListener(
    private val provider: AuthV4ProviderAdapter,
    private val playerInfo: AuthV4.PlayerInfo,
    private val callback: (ResultAPI) -> Unit
) : AuthV4ProviderAdapter.ProviderGetProfileListener {

    override fun onProviderGetProfileListener(result: ResultAPI) {
        if (provider.isLogIn) {
            // A missing image or name is sent as an empty string rather than null.
            AuthV4Network.ProfileApi.upload(playerInfo, provider.idpType.value, provider.userProfileImage.orEmpty(), provider.userName.orEmpty()) {
                    resultApi,
                    _ ->
                LoggerImpl.d("[${provider.idpType}] uploadProfile: $resultApi")
                callback(resultApi)
            }
        } else {
            LoggerImpl.w("[${provider.idpType}] uploadProfile ignored: $result")
            callback(result)
        }
    }
}
