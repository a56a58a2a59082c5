/*
 * Each call reflectively builds a new UserModify request through its no-argument constructor as a
 * ProtocolRequest.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.UserModify

internal object UserModifyRequestProvider : () -> ProtocolRequest {
    override operator fun invoke() = UserModify::class.java.getDeclaredConstructor().newInstance()
}
