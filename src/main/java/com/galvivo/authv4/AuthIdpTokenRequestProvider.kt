/*
 * Supplies a fresh AuthIdpToken request on every call, built reflectively through its declared
 * no-argument constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.AuthIdpToken

internal object AuthIdpTokenRequestProvider : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return AuthIdpToken::class.java.getDeclaredConstructor().newInstance() as ProtocolRequest
    }
}
