/*
 * Posts a JSON body to a game's translation endpoint, holding the player id, channel id and
 * enabled fields. The reply is wrapped in a plain ChatResponse subclass. toCoreRequest must run
 * after the body fields are set, because it serializes jsonBody at that point.
 */
package com.galvivo.protocol.chat.channel

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.chat.ChatResponse

class TranslationSetting : ProtocolRequest()
{
    //gameIndex
    var gameIndex = -1

    init
    {
        //在 jsonBody 填入預設欄位
        jsonBody.put(HiveKeys.KEY_playerId)
        jsonBody.put(HiveKeys.KEY_channelId)
        jsonBody.put(HiveKeys.KEY_enabled)
    }

    //response 物件
    lateinit var response : TranslationSettingResponse
        /**
         * Only assigned by toResponse, and reading it earlier throws.
         */
        private set

    //將自身 Request 包裝為 HTTP Request 物件
    override fun toCoreRequest(): Request
    {
        // gameIndex left at -1 gives ".../-1/translation".
        coreRequest.url = "${UrlManager.HiveChat.channel}/$gameIndex/translation"            //url
        coreRequest.method = Request.MethodType.POST                                               //http method
        coreRequest.contentType = Request.ContentType.JSON                                         //content-type
        coreRequest.body = jsonBody.toString().toByteArray()                                       //body

        return super.toCoreRequest()
    }

    //根據 Response 生成對應 response 物件
    override fun toResponse(coreResponse: Response)
    {
        super.toResponse(coreResponse)

        response = TranslationSettingResponse(coreResponse)
    }

    //TranslationSetting 的 response 物件
    class TranslationSettingResponse(coreResponse: Response) : ChatResponse(coreResponse)
}
