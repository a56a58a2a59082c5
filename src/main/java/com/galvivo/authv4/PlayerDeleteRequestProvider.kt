/*
 * Supplies a fresh PlayerDelete request on every call, built reflectively through its declared
 * no-argument constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.PlayerDelete

internal object PlayerDeleteRequestProvider : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return PlayerDelete::class.java.getDeclaredConstructor().newInstance()
    }
}
