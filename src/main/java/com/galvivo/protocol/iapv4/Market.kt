package com.galvivo.protocol.iapv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * Asks for the markets of the app: `market_list`, `onestore_license_key`, `market_select_url`.
 */
class Market : IapV4() {
    lateinit var response: IapV4Response
        private set

    override fun url() = UrlManager.IapV4.getMarket()

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = IapV4Response(coreResponse)
    }
}
