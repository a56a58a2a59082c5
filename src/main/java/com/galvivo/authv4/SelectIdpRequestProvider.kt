/*
 * Supplies a fresh SelectIdp request on every call, built reflectively through its declared
 * no-argument constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.SelectIdp

internal object SelectIdpRequestProvider : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return SelectIdp::class.java.getDeclaredConstructor().newInstance() as ProtocolRequest
    }
}
