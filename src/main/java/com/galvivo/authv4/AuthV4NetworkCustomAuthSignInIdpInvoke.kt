/*
 * Supplies Protocol with a new CustomAuthSignInIdp, created by reflection through its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.CustomAuthSignInIdp

internal object AuthV4NetworkCustomAuthSignInIdpInvoke : () -> ProtocolRequest {

  override fun invoke(): ProtocolRequest {
    return CustomAuthSignInIdp::class.java.getDeclaredConstructor().newInstance()
  }

}
