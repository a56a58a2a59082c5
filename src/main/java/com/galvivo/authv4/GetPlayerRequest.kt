/*
 * Supplies a new GetPlayer request on each call, built by reflection through its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.profileapi.GetPlayer

internal object GetPlayerRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = GetPlayer::class.java.getDeclaredConstructor().newInstance()
}
