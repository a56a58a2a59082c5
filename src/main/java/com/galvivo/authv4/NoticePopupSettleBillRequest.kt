/*
 * Builds a new NoticePopupSettleBill request on each call by reflection, so no instance is shared
 * between callers.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.provision.NoticePopupSettleBill

internal object NoticePopupSettleBillRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest =
        NoticePopupSettleBill::class.java.getDeclaredConstructor().newInstance()
}
