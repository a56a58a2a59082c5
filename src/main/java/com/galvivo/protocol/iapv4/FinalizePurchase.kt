package com.galvivo.protocol.iapv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * Marks a checked purchase (`hiveiap_receipt` {market_pid, order_id}) as finished on the server.
 */
class FinalizePurchase : IapV4() {
    class FinalizePurchaseResponse(coreResponse: Response) : IapV4Response(coreResponse)

    lateinit var response: FinalizePurchaseResponse
        private set

    override fun url() = UrlManager.IapV4.getFinalizePurchase()

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FinalizePurchaseResponse(coreResponse)
    }
}
