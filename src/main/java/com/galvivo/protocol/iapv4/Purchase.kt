package com.galvivo.protocol.iapv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * The purchase calls (`api` pre-purchase, purchase, post-purchase): the purchase before the market
 * flow, the receipt check and the finished transaction.
 */
class Purchase : IapV4() {
    lateinit var response: IapV4Response
        private set

    override fun url() = UrlManager.IapV4.getPurchase()

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = IapV4Response(coreResponse)
    }
}
