/*
 * Each call reflectively builds a new GuestKey request through its no-argument constructor as a
 * ProtocolRequest.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.GuestKey

internal object GuestKeyRequestProvider : () -> ProtocolRequest {
    override operator fun invoke() = GuestKey::class.java.getDeclaredConstructor().newInstance()
}
