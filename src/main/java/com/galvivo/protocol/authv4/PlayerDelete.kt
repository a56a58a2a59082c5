/*
 * Posts to the playerDelete URL. The response only carries the AuthV4 base fields, and success
 * means result_code 0.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class PlayerDelete : AuthV4() {

    class PlayerDeleteResponse(coreResponse: Response) : AuthV4Response(coreResponse)

    lateinit var response: PlayerDeleteResponse
        private set

    override fun url() = UrlManager.AuthV4.playerDelete

    override fun toResponse(coreResponse: Response) {
        response = PlayerDeleteResponse(coreResponse)
    }
}
