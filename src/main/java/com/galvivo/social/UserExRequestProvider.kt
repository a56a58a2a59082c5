/*
 * Each call reflectively builds a new UserEx request through its no-argument constructor as a
 * ProtocolRequest.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.UserEx

internal object UserExRequestProvider : () -> ProtocolRequest {
    override operator fun invoke() = UserEx::class.java.getDeclaredConstructor().newInstance()
}
