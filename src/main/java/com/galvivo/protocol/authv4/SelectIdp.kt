/*
 * Posts to the selectIdp URL. The response only carries the AuthV4 base fields, and success means
 * result_code 0.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class SelectIdp : AuthV4() {

    class SelectIdpResponse(coreResponse: Response) : AuthV4Response(coreResponse)

    lateinit var response: SelectIdpResponse
        private set

    override fun url() = UrlManager.AuthV4.selectIdp

    override fun toResponse(coreResponse: Response) {
        response = SelectIdpResponse(coreResponse)
    }
}
