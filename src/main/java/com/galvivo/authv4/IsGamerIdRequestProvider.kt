/*
 * Supplies a fresh IsGamerId request on each call, built reflectively through its declared
 * no-argument constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.IsGamerId

internal object IsGamerIdRequestProvider : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return IsGamerId::class.java.getDeclaredConstructor().newInstance()
    }
}
