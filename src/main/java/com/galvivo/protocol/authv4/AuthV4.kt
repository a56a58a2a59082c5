package com.galvivo.protocol.authv4

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * The base of the AuthV4 requests: a plain JSON body; the answer is
 * `{"result_code", "result_msg", "data", ...}`. The player token travels in the `Authorization` header
 * both ways.
 */
open class AuthV4 : ProtocolRequest() {

    open class AuthV4Response(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var resultCode: Int = -1
        var resultMsg: String = ""

        /** `data` when the server sent an object. */
        var dataJSONObject: JSONObject? = null
        /** `data` when the server sent an array. */
        var dataJSONArray: JSONArray? = null
        /** `list`: the providers linked to the player. */
        var list: JSONArray? = null
        /** The one-time code that [OauthToken] exchanges for the access and refresh tokens. */
        var authorizationCode: String = ""

        var blockTitle: String = ""
        var blockMsg: String = ""
        var blockHtmlMsg: String = ""
        var blockButton: String = ""
        var blockAction: Int = -1
        var blockUrl: String = ""
        var remainingTime: Int = 0
        var blockCustomerButton: String = ""
        var blockCustomerLink: String = ""

        override val isSuccess: Boolean
            get() = resultCode == 0

        init {
            if (coreResponse.isSuccess) {
                try {
                    val json = contentJSONObject
                    resultCode = json.getInt("result_code")
                    resultMsg = json.optString("result_msg")
                    dataJSONObject = json.optJSONObject("data")
                    dataJSONArray = json.optJSONArray("data")
                    list = json.optJSONArray("list")
                    authorizationCode = json.optString("authorization_code")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }

        /**
         * Reads the `block` object of a blacklisted player's answer into the block fields; false when
         * the answer has none.
         */
        fun setBlacklistData(): Boolean {
            val block = contentJSONObject.optJSONObject("block") ?: return false
            blockTitle = block.optString("title")
            blockMsg = block.optString("message")
            blockHtmlMsg = block.optString("html_message")
            blockButton = block.optString("button")
            blockAction = block.optInt("action", -1)
            blockUrl = block.optString("url")
            remainingTime = block.optInt("remaining_time")
            blockCustomerButton = block.optString("customer_button")
            blockCustomerLink = block.optString("customer_link")
            return true
        }

        override fun toString(): String = "${javaClass.simpleName}(result=$result, resultCode=$resultCode, resultMsg=$resultMsg, content=$contentString)"
    }

    /** The URL of this request, from UrlManager. */
    internal open fun url(): String = ""

    override fun toCoreRequest(): Request {
        coreRequest.url = url()
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }
}
