package com.galvivo.protocol.chat.channel

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.chat.ChatResponse

/**
 * POST that adds a like to one message. gameIndex, channelId and messageId all go into the path,
 * and playerId is sent in the JSON body.
 */
class AddLike : ProtocolRequest()
{
    //gameIndex
    var gameIndex = -1

    //channelId
    var channelId = ""

    //messageId
    var messageId = ""

    init
    {
        //在 jsonBody 填入預設欄位
        jsonBody.put(HiveKeys.KEY_playerId)
    }

    //response 物件
    lateinit var response : AddLikeResponse
        private set

    //將自身 Request 包裝為 HTTP Request 對象
    override fun toCoreRequest(): Request
    {
        // The path values are inserted without encoding, so an id containing '/' or '?' would
        // change the route. The defaults give -1 and empty path segments.
        coreRequest.url = "${UrlManager.HiveChatPlugin.like}/$gameIndex/channels/${channelId}/messages/${messageId}"
        coreRequest.method = Request.MethodType.POST                                           //http method
        coreRequest.contentType = Request.ContentType.JSON                                     //content-type
        coreRequest.body = jsonBody.toString().toByteArray()                                   //body

        return super.toCoreRequest()
    }

    //根據 Response 生成對應 response 物件
    override fun toResponse(coreResponse: Response)
    {
        super.toResponse(coreResponse)

        // response is created only here, so reading it before toResponse throws.
        response = AddLikeResponse(coreResponse)
    }

    //AddLike 的 response 物件
    class AddLikeResponse(coreResponse: Response) : ChatResponse(coreResponse)
}
