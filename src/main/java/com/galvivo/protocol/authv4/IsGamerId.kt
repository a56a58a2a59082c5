package com.galvivo.protocol.authv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class IsGamerId : AuthV4() {

    class IsGamerIdResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /** The signature and the page of the gamer-ID web view, when the user has a gamer ID. */
        val signature: String
            get() = dataJSONObject?.optString("signature").orEmpty()
        val url: String
            get() = dataJSONObject?.optString("url").orEmpty()
    }

    lateinit var response: IsGamerIdResponse
        private set

    override fun url() = UrlManager.AuthV4.isGamerId

    override fun toResponse(coreResponse: Response) {
        response = IsGamerIdResponse(coreResponse)
    }
}
