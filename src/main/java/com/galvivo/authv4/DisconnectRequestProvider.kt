/*
 * Supplies a fresh Disconnect request on every call, built reflectively through its declared
 * no-argument constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.Disconnect

internal object DisconnectRequestProvider : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return Disconnect::class.java.getDeclaredConstructor().newInstance() as ProtocolRequest
    }
}
