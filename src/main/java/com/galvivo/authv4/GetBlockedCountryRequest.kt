/*
 * Builds a new GetBlockedCountry request on each call by reflection; the call throws if no
 * accessible no-argument constructor exists.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.provision.GetBlockedCountry

internal object GetBlockedCountryRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = GetBlockedCountry::class.java.getDeclaredConstructor().newInstance()
}
