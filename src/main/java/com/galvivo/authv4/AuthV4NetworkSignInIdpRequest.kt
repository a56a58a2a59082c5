/*
 * Factory that builds a fresh SignInIdp on each call through its no-argument constructor, via
 * reflection.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.SignInIdp

object AuthV4NetworkSignInIdpRequest : () -> ProtocolRequest {

    override fun invoke(): ProtocolRequest {
        return SignInIdp::class.java.getDeclaredConstructor().newInstance()
    }
}
