/*
 * Supplies a fresh Idp request on each call, built reflectively through its declared no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.Idp

internal object IdpRequestProvider : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return Idp::class.java.getDeclaredConstructor().newInstance() as ProtocolRequest
    }
}
