/*
 * Sends the player's set info through the provisioning network call. Only on success, the player
 * id is stored in the shared property under authv4.agreement_sent_player_list.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.base.Property
import org.json.JSONObject

suspend fun recordSentPlayer(
    playerInfo: AuthV4.PlayerInfo,
    sentPlayerList: JSONObject
) {
    // addSetInfo 전송에 성공한 경우 property에 기록한다.
    val nResult = AuthV4Network.Provision.addSetInfo(playerInfo)
    if (nResult.isSuccess) {
        try {
            // The value is empty, so only the key matters. A repeated id overwrites its own entry.
            sentPlayerList.put(playerInfo.playerId.toString(), "")
            Property.INSTANCE.setValue("authv4.agreement_sent_player_list", sentPlayerList.toString())
            Property.INSTANCE.writeProperties()
        } catch (e: Throwable) {

        }
    }
}
