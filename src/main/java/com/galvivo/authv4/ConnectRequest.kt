/*
 * Supplies a new Connect request on each call, built by reflection through its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.Connect

internal object ConnectRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = Connect::class.java.getDeclaredConstructor().newInstance()
}
