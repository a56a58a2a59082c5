/*
 * Supplies a new Blacklist request on each call, built by reflection through its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.Blacklist

internal object BlacklistRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = Blacklist::class.java.getDeclaredConstructor().newInstance()
}
