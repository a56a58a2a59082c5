package com.galvivo.protocol.iapv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * Asks the server to sign the request's fields; the answer carries `signature`.
 */
class Signature : IapV4() {
    lateinit var response: IapV4Response
        private set

    override fun url() = UrlManager.IapV4.getSignature()

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = IapV4Response(coreResponse)
    }
}
