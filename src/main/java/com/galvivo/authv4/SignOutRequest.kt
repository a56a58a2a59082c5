/*
 * Supplies a fresh SignOut request on each invocation, built reflectively through its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.SignOut

object SignOutRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return SignOut::class.java.getDeclaredConstructor().newInstance()
    }
}
