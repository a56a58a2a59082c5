/*
 * Each invocation builds a new AcaGetAuthToken request reflectively through its no-argument
 * constructor.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.AcaGetAuthToken

object AcaGetAuthTokenRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return AcaGetAuthToken::class.java.getDeclaredConstructor().newInstance()
    }
}
