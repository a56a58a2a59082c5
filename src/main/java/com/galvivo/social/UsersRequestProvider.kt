/*
 * Each call reflectively builds a new Users request through its no-argument constructor.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.Users

internal object UsersRequestProvider : () -> ProtocolRequest {
    override operator fun invoke() = Users::class.java.getDeclaredConstructor().newInstance()
}
