/*
 * Each call reflectively builds a new GuestLogin request through its no-argument constructor as a
 * ProtocolRequest.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.GuestLogin

internal object GuestLoginRequestProvider : () -> ProtocolRequest {
    override operator fun invoke() = GuestLogin::class.java.getDeclaredConstructor().newInstance()
}
