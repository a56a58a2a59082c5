/*
 * Fetches one game's channel list with a GET request, with an optional query string added to the
 * path. The reply's "data" object is split into the raw content array and the page object, and
 * parsing of each item is left to the caller.
 */
package com.galvivo.protocol.chat.channel

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.chat.ChatResponse
import org.json.JSONArray
import org.json.JSONObject

class GetChannels : ProtocolRequest()
{
    var gameIndex = -1

    var queryString = ""

    lateinit var response : GetChannelsResponse
        private set

    override fun toCoreRequest(): Request
    {
        coreRequest.url = "${UrlManager.HiveChat.channel}/$gameIndex/channels"

        // With an empty string no "?" is added. queryString "page=1" gives ".../channels?page=1",
        // and the text is added as given, with no encoding.
        if(queryString.isNotEmpty())
        {
          coreRequest.url =  "${coreRequest.url}?$queryString"
        }

        coreRequest.method = Request.MethodType.GET

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response)
    {
        super.toResponse(coreResponse)

        response = GetChannelsResponse(coreResponse)
    }

    class GetChannelsResponse(coreResponse: Response) : ChatResponse(coreResponse)
    {
        /**
         * Both stay null on failure or when "data" is missing. Each is also null when its key is
         * missing or holds a different JSON type.
         */
        var contentJsonArray : JSONArray? = null
        var pageJsonObject : JSONObject? = null

        init
        {
            try
            {
                if (coreResponse.isSuccess)
                {
                    val dataObj = contentJSONObject.optJSONObject("data")

                    if (dataObj != null)
                    {
                        contentJsonArray = dataObj.optJSONArray("content")
                        pageJsonObject = dataObj.optJSONObject("page")
                    }
                }
            }
            catch (e: Exception)
            {
                // A parse error is logged and written to resultMessage rather than thrown to the
                // caller.
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                resultMessage = "[Exception] $e"
            }
        }
    }
}
