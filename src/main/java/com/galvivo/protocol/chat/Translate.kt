/*
 * Sends a JSON POST asking the chat service to translate text for one game, then reads the reply
 * into a map of strings. The caller sets gameIndex and the body fields, and calls toCoreRequest to
 * build the HTTP request. toResponse then wraps the reply in TranslateResponse. Reading response
 * before toResponse has run throws UninitializedPropertyAccessException.
 */
package com.galvivo.protocol.chat

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.UrlManager

class Translate : ProtocolRequest()
{
    //gameIndex
    var gameIndex : Int = -1

    init
    {
        //在 jsonBody 填入預設欄位
        jsonBody.put(HiveKeys.KEY_text)
        jsonBody.put(HiveKeys.KEY_from)
        jsonBody.put(HiveKeys.KEY_to)
    }

    //response 對象
    lateinit var response : TranslateResponse
        /**
         * Only toResponse assigns this, so it holds the result of the most recent reply.
         */
        private set

    //將自身 Request 包裝為 HTTP Request 對象
    override fun toCoreRequest(): Request
    {
        // If gameIndex is left at -1, the path becomes ".../-1/translate".
        coreRequest.url = "${UrlManager.HiveChat.channel}/$gameIndex/translate"             //url
        coreRequest.method = Request.MethodType.POST                                               //http method
        coreRequest.contentType = Request.ContentType.JSON                                         //content-type
        // The body is serialized here, so changes made to jsonBody after this call are not sent.
        coreRequest.body = jsonBody.toString().toByteArray()                                       //body

        // coreRequest is filled in before delegating, so the request the base class returns
        // carries these values.
        return super.toCoreRequest()
    }

    //根據 Response 生成對應 response 對象
    override fun toResponse(coreResponse: Response)
    {
        super.toResponse(coreResponse)

        response = TranslateResponse(coreResponse)
    }

    //Translate 的 response 對象
    class TranslateResponse(coreResponse: Response) : ChatResponse(coreResponse)
    {
        /**
         * This map stays empty when the reply failed, has no "data" or "translations" object, or
         * throws before any entries are added.
         */
        var translations = HashMap<String, String>()

        init
        {
            try
            {
                if (coreResponse.isSuccess)
                {
                    //get data obj
                    val dataObj = contentJSONObject.optJSONObject("data")

                    if (dataObj != null)
                    {
                        //get translations obj
                        val translationsObj = dataObj.optJSONObject("translations")

                        if (translationsObj != null)
                        {
                            for (key in translationsObj.keys())
                            {
                                // optString turns non-string values into text, so a number 5 is
                                // stored as "5".
                                val value = translationsObj.optString(key)
                                translations[key] = value
                            }
                        }
                    }
                }
            }
            catch (e: Exception)
            {
                // The exception is logged and replaces resultMessage, and entries added before the
                // failure stay in the map.
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                resultMessage = "[Exception] $e"
            }
        }
    }
}
