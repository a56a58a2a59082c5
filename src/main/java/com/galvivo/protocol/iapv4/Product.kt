package com.galvivo.protocol.iapv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * Sends the market's products and asks for the game's: `product_list`, `update_date`.
 */
class Product : IapV4() {
    lateinit var response: IapV4Response
        private set

    override fun url() = UrlManager.IapV4.getProduct()

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = IapV4Response(coreResponse)
    }
}
