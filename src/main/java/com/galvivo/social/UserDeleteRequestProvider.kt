/*
 * Each call builds a new AcaUserQuitRequest reflectively through its no-argument constructor and
 * supplies it as a ProtocolRequest.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.AcaUserQuitRequest

internal object UserDeleteRequestProvider : () -> ProtocolRequest {
    override operator fun invoke() = AcaUserQuitRequest::class.java.getDeclaredConstructor().newInstance()
}
