/*
 * Supplies a new GetAgreement request on each call, built by reflection through its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.provision.GetAgreement

internal object GetAgreementRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = GetAgreement::class.java.getDeclaredConstructor().newInstance()
}
