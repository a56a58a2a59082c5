package com.galvivo.protocol.pushv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * Registers the device's push token with its identifier, agreement and app.
 */
internal class Tokens : PushV4({ UrlManager.PushV4.tokens }) {
    internal class TokensResponse(coreResponse: Response) : PushV4Response(coreResponse)

    lateinit var response: TokensResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = TokensResponse(coreResponse)
    }
}
