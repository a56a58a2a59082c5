/*
 * Posts to the blacklist URL. The block fields of the response are filled only when
 * setBlacklistData is called on it.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class Blacklist : AuthV4() {

    class BlacklistResponse(coreResponse: Response) : AuthV4Response(coreResponse)

    lateinit var response: BlacklistResponse
        private set

    override fun url() = UrlManager.AuthV4.blacklist

    override fun toResponse(coreResponse: Response) {
        response = BlacklistResponse(coreResponse)
    }
}
