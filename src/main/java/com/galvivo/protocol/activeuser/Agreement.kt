package com.galvivo.protocol.activeuser

import com.galvivo.core.Response

/**
 * Records the terms (and push) consent of the device, and of the vid when signed in.
 */
class Agreement : ActiveUser("agreement") {
    class AgreementResponse(coreResponse: Response) : ActiveUserResponse(coreResponse)

    lateinit var response: AgreementResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AgreementResponse(coreResponse)
    }
}
