package com.galvivo.protocol.chat

import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolResponse

/**
 * The base of the chat REST answers: success is an HTTP 200; [resultMessage] is the server's
 * `message`, or the error met while reading the answer.
 */
open class ChatResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
    var resultMessage: String = contentJSONObject.optString("message").ifEmpty { coreResponse.result.message }
}
