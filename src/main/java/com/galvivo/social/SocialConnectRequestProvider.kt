/*
 * Each call builds a new SocialConnect request reflectively through its no-argument constructor
 * and supplies it as a ProtocolRequest.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.SocialConnect

internal object SocialConnectRequestProvider : () -> ProtocolRequest {
    override operator fun invoke() = SocialConnect::class.java.getDeclaredConstructor().newInstance()
}
