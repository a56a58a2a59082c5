/*
 * Each call reflectively builds a new UserMe request through its no-argument constructor as a
 * ProtocolRequest.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.UserMe

internal object UserMeRequestProvider : () -> ProtocolRequest {
    override operator fun invoke() = UserMe::class.java.getDeclaredConstructor().newInstance()
}
