/*
 * Supplies a fresh OauthToken request on every call, built reflectively through its declared
 * no-argument constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.OauthToken

internal object OauthTokenRequestProvider : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return OauthToken::class.java.getDeclaredConstructor().newInstance() as ProtocolRequest
    }
}
