/*
 * Supplies a fresh GetIdpUid request on each call, built reflectively through its declared
 * no-argument constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.GetIdpUid

internal object IdpUidRequestProvider : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return GetIdpUid::class.java.getDeclaredConstructor().newInstance()
    }
}
