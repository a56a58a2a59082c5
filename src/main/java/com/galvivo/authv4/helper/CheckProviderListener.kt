/*
 * Compares the provider account found on the device with the one stored for the player and turns a
 * mismatch into a conflict report. On a mismatch it asks AuthV4Network.getIdpUid which player the
 * device account maps to. If a player is found, it builds that player and records it as the
 * conflict player in both AuthV4Impl and AuthV4HelperLegacy before calling the listener. Each
 * branch hands its result to the wrapped listener.
 */
package com.galvivo.authv4.helper

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Network

internal class CheckProviderListener(
    private val currentProviderInfo: AuthV4.ProviderInfo,
    private val playerInfo: AuthV4.PlayerInfo,
    private val providerType: AuthV4.ProviderType,
    private val listener: AuthV4.Helper.AuthV4HelperListener
) : AuthV4.AuthV4CheckProviderListener {
    override fun onDeviceProviderInfo(result: ResultAPI, providerInfo: AuthV4.ProviderInfo?) {
        when {
            // Only a successful result that carries device info is compared; matching user ids
            // pass the original result and the stored player straight through.
            result.errorCode == 0 && providerInfo != null -> {
                if (currentProviderInfo.providerUserId != providerInfo.providerUserId) {
                    // Built before the lookup but used only when a mapped player is found.
                    val conflictResult = ResultAPI(-11, ResultAPI.Code.AuthV4ConflictPlayer)
                    AuthV4Network.getIdpUid(
                        playerInfo,
                        providerType,
                        providerInfo.providerUserId
                    ) { r, _, mapIdpFromProviderUid ->
                        if (r.isSuccess) {
                            // The conflict provider type is recorded on every successful lookup
                            // and cleared again when no player is mapped.
                            AuthV4HelperLegacy.conflictProviderType = providerType
                            // The map is keyed by the device provider user id, and its value is
                            // cast to Long as the player id.
                            val p = mapIdpFromProviderUid[providerInfo.providerUserId]
                            // With no mapped player, the conflict state is cleared and no conflict
                            // is reported.
                            if (p != null) {
                                val createPlayer =
                                    AuthV4HelperLegacy.createPlayer(p as Long, providerInfo)
                                AuthV4Impl.setRecentConflictPlayerInfo(createPlayer)
                                AuthV4HelperLegacy.conflictPlayerInfo = createPlayer
                                listener.onAuthV4Helper(
                                    conflictResult,
                                    AuthV4HelperLegacy.conflictPlayerInfo
                                )
                            } else {
                                AuthV4HelperLegacy.cleanUpConflictInfo()
                                listener.onAuthV4Helper(
                                    ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, "Not conflicted."),
                                    null
                                )
                            }
                        } else {
                            listener.onAuthV4Helper(r, null)
                        }
                    }
                } else {
                    listener.onAuthV4Helper(result, playerInfo)
                }
            }
            // This branch and the else branch both forward the result with no player info.
            result.errorCode == -6 -> {
                listener.onAuthV4Helper(result, null)
            }
            else -> {
                listener.onAuthV4Helper(result, null)
            }
        }
    }
}
