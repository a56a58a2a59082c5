package com.galvivo.protocol.iapv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * Asks for the purchases of the player that the server has checked but not yet seen finished.
 */
class RestorePurchase : IapV4() {
    class RestorePurchaseResponse(coreResponse: Response) : IapV4Response(coreResponse)

    lateinit var response: RestorePurchaseResponse
        private set

    override fun url() = UrlManager.IapV4.getRestorePurchase()

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = RestorePurchaseResponse(coreResponse)
    }
}
