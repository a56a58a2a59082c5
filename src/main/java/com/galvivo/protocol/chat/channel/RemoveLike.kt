package com.galvivo.protocol.chat.channel

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.chat.ChatResponse

/**
 * DELETE that removes one player's like. Every identifier, including playerId, is carried in the
 * path.
 */
class RemoveLike : ProtocolRequest()
{
    //gameIndex
    var gameIndex = -1

    //channelId
    var channelId = ""

    //messageId
    var messageId = ""

    //playerId
    var playerId = ""

    init
    {
        //在 jsonBody 填入預設欄位
        jsonBody.put(HiveKeys.KEY_playerId)
    }

    //response 物件
    lateinit var response : RemoveLikeResponse
        private set

    //將自身 Request 包裝為 HTTP Request 物件
    override fun toCoreRequest(): Request
    {
        // Values are inserted into the path without encoding. The JSON body set up in init is
        // never attached here, because no body or content type is set.
        coreRequest.url = "${UrlManager.HiveChatPlugin.like}/$gameIndex/channels/${channelId}/messages/${messageId}/players/$playerId"
        coreRequest.method = Request.MethodType.DELETE                                               //http method

        return super.toCoreRequest()
    }

    //根據 Response 生成對應 response 物件
    override fun toResponse(coreResponse: Response)
    {
        super.toResponse(coreResponse)

        // response exists only after toResponse, so reading it before then throws.
        response = RemoveLikeResponse(coreResponse)
    }

    //RemoveLike 的 response 物件
    class RemoveLikeResponse(coreResponse: Response) : ChatResponse(coreResponse)
}
