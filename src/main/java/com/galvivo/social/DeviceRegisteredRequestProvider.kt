/*
 * Each call builds a new DeviceRegistered request reflectively through its no-argument constructor
 * and hands it out as a ProtocolRequest.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.DeviceRegistered

internal object DeviceRegisteredRequestProvider : () -> ProtocolRequest {
    override operator fun invoke() = DeviceRegistered::class.java.getDeclaredConstructor().newInstance()
}
