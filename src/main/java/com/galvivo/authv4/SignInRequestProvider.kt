/*
 * Supplies a fresh SignIn request on every call, built reflectively through its declared
 * no-argument constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.SignIn

internal object SignInRequestProvider : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return SignIn::class.java.getDeclaredConstructor().newInstance() as ProtocolRequest
    }
}
