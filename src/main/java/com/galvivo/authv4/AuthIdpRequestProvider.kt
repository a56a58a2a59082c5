/*
 * Supplies a fresh AuthIdp request on every call, built reflectively through its declared
 * no-argument constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.AuthIdp

internal object AuthIdpRequestProvider : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return AuthIdp::class.java.getDeclaredConstructor().newInstance() as ProtocolRequest
    }
}
