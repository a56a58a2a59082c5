/*
 * Creates a CustomAuthConnect by reflection through its no-argument constructor, for places that
 * expect a ProtocolRequest producer.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.CustomAuthConnect

internal object AuthV4NetworkCustomAuthConnectInvoke : () -> ProtocolRequest {

  override fun invoke(): ProtocolRequest {
    return CustomAuthConnect::class.java.getDeclaredConstructor().newInstance() as ProtocolRequest
  }

}
