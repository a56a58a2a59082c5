/*
 * Supplies Protocol with a fresh AcaGetAuthToken request, built reflectively through its
 * no-argument constructor on every call.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.AcaGetAuthToken

object AcaGetAuthTokenRequestFactory : () -> ProtocolRequest {
  override fun invoke(): ProtocolRequest {
    return AcaGetAuthToken::class.java.getDeclaredConstructor().newInstance()
  }
}
