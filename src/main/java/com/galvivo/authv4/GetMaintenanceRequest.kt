/*
 * Builds a new GetMaintenance request on each call by reflection; the call throws if no accessible
 * no-argument constructor exists.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.provision.GetMaintenance

internal object GetMaintenanceRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = GetMaintenance::class.java.getDeclaredConstructor().newInstance()
}
