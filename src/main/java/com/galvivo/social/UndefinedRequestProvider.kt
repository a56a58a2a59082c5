/*
 * Each call builds a new UndefinedRequest reflectively through its no-argument constructor and
 * supplies it as a ProtocolRequest.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.UndefinedRequest

internal object UndefinedRequestProvider : () -> ProtocolRequest {
    override operator fun invoke() = UndefinedRequest::class.java.getDeclaredConstructor().newInstance()
}
