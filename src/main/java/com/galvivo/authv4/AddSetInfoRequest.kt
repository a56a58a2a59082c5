/*
 * Supplies a new AddSetInfo request on each call, built by reflection through its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.provision.AddSetInfo

internal object AddSetInfoRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = AddSetInfo::class.java.getDeclaredConstructor().newInstance()
}
