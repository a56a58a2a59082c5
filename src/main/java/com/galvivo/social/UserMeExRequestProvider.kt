/*
 * Each call reflectively builds a new UserMeEx request through its no-argument constructor as a
 * ProtocolRequest.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.UserMeEx

internal object UserMeExRequestProvider : () -> ProtocolRequest {
    override operator fun invoke() = UserMeEx::class.java.getDeclaredConstructor().newInstance()
}
