/*
 * Lists the messages of one channel with a GET against the channelV2 base URL. The caller can add
 * a raw query string to the URL. The reply's "data" object supplies paging flags, the neighbouring
 * message ids and the raw content array. Callers can use these to fetch the next or previous
 * batch.
 */
package com.galvivo.protocol.chat.channel

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.optStringOrNull
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.chat.ChatResponse
import org.json.JSONArray

class MessageList : ProtocolRequest()
{
    //gameIndex
    var gameIndex = -1

    //Channel Index
    var channelId = "empty"

    //Query String
    var queryString = ""

    //response 物件
    lateinit var response : MessageListResponse
        private set

    //將自身 Request 包裝為 HTTP Request 物件
    override fun toCoreRequest(): Request
    {
        // Unset fields go into the path as they are. The defaults give
        // ".../-1/channels/empty/messages".
        coreRequest.url = "${UrlManager.HiveChat.channelV2}/$gameIndex/channels/$channelId/messages"

        //Query String
        if (queryString.isNotEmpty())
        {
            // The query string is added after "?" without encoding, and is skipped when empty.
            coreRequest.url += "?$queryString"
        }

        coreRequest.method = Request.MethodType.GET

        return super.toCoreRequest()
    }

    //根據 Response 產生對應 response 物件
    override fun toResponse(coreResponse: Response)
    {
        super.toResponse(coreResponse)

        response = MessageListResponse(coreResponse)
    }

    //MessageListResponse 的 response 物件
    class MessageListResponse(coreResponse: Response) : ChatResponse(coreResponse)
    {
        /**
         * These defaults (false and "") remain when the reply failed or has no "data". Callers
         * then see no further pages.
         */
        var hasNext : Boolean = false
        var nextMessageId : String = ""
        var hasPrev : Boolean = false
        var prevMessageId : String = ""

        var contentJsonArray : JSONArray? = null

        init
        {
            try
            {
                if (coreResponse.isSuccess)
                {
                    //獲取 data json
                    val data = contentJSONObject.optJSONObject("data")

                    if(data != null)
                    {
                        // optBoolean returns false for a missing key, so a missing flag reads as
                        // no more pages.
                        hasNext = data.optBoolean("hasNext")
                        // A null result becomes "", so callers check for an empty string rather
                        // than null.
                        nextMessageId = data.optStringOrNull("nextMessageId").orEmpty()
                        hasPrev = data.optBoolean("hasPrev")
                        prevMessageId = data.optStringOrNull("prevMessageId").orEmpty()

                        //content json array
                        contentJsonArray = data.optJSONArray("content")
                    }
                }
            }
            catch (e: Exception )
            {
                // A failure is logged and replaces resultMessage, and fields already assigned keep
                // their values.
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                resultMessage = "[Exception] $e"
            }
        }
    }
}
