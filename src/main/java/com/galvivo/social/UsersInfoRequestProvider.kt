/*
 * Each call reflectively builds a new UsersInfo request through its no-argument constructor as a
 * ProtocolRequest.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.UsersInfo

internal object UsersInfoRequestProvider : () -> ProtocolRequest {
    override operator fun invoke() = UsersInfo::class.java.getDeclaredConstructor().newInstance()
}
