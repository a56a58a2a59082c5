/*
 * Builds a new AgreementDetermineBasePlayer request on each call by reflection, which needs an
 * accessible no-argument constructor on that class.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.provision.AgreementDetermineBasePlayer

internal object AgreementDetermineBasePlayerRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest =
        AgreementDetermineBasePlayer::class.java.getDeclaredConstructor().newInstance()
}
