/*
 * Posts to the disconnect URL. The response only carries the AuthV4 base fields, and success means
 * result_code 0.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class Disconnect : AuthV4() {

    class DisconnectResponse(coreResponse: Response) : AuthV4Response(coreResponse)

    lateinit var response: DisconnectResponse
        private set

    override fun url() = UrlManager.AuthV4.disconnect

    override fun toResponse(coreResponse: Response) {
        response = DisconnectResponse(coreResponse)
    }
}
