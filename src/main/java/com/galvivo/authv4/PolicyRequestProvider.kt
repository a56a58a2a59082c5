/*
 * Supplies a fresh GetPolicy request on every call, built reflectively through its declared
 * no-argument constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.GetPolicy

internal object PolicyRequestProvider : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return GetPolicy::class.java.getDeclaredConstructor().newInstance() as ProtocolRequest
    }
}
