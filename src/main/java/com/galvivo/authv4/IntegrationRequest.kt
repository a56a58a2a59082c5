/*
 * Supplies a new Integration request on each call, built by reflection through its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.provision.Integration

internal object IntegrationRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = Integration::class.java.getDeclaredConstructor().newInstance()
}
