package com.galvivo.protocol.chat

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.UrlManager

/**
 * GET for the address of the signed-in player's realtime chat connection in one game; the address
 * carries a one-time ticket.
 */
class SocketInfo : ProtocolRequest()
{
    var gameIndex = -1

    lateinit var response : SocketInfoResponse
        private set

    override fun toCoreRequest(): Request
    {
        coreRequest.url = "${UrlManager.HiveChat.socket}/$gameIndex"
        coreRequest.method = Request.MethodType.GET

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response)
    {
        super.toResponse(coreResponse)

        response = SocketInfoResponse(coreResponse)
    }

    class SocketInfoResponse(coreResponse: Response) : ChatResponse(coreResponse)
    {
        val url : String = contentJSONObject.optJSONObject("data")?.optString("url").orEmpty()
    }
}
