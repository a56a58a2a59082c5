/*
 * Each call builds a new GuestGenerate request reflectively through its no-argument constructor
 * and supplies it as a ProtocolRequest.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.GuestGenerate

internal object GuestGenerateRequestProvider : () -> ProtocolRequest {
    override operator fun invoke() = GuestGenerate::class.java.getDeclaredConstructor().newInstance()
}
