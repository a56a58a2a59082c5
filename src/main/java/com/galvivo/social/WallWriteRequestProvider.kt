/*
 * Each call reflectively builds a new WallWrite request through its no-argument constructor as a
 * ProtocolRequest.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.WallWrite

internal object WallWriteRequestProvider : () -> ProtocolRequest {
    override operator fun invoke() = WallWrite::class.java.getDeclaredConstructor().newInstance()
}
