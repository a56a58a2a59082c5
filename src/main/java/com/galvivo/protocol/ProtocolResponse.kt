package com.galvivo.protocol

import com.galvivo.core.Response
import com.galvivo.core.Result
import org.json.JSONObject

/**
 * The base of every protocol response: the body as text and JSON, and the result of the call.
 */
open class ProtocolResponse(val coreResponse: Response) {
    val header: MutableMap<String, String>
        get() = coreResponse.header

    /** The body as the server sent it. */
    val content: String? = coreResponse.content?.let { String(it, Charsets.UTF_8) }

    /** The body to parse; a response that decrypts its content replaces it. */
    var contentString: String = content.orEmpty()

    /** [contentString] as JSON; empty when it is not a JSON object. */
    val contentJSONObject: JSONObject
        get() = try { JSONObject(contentString) } catch (e: Exception) { JSONObject() }

    var result: Result = coreResponse.result

    open val isSuccess: Boolean
        get() = result.isSuccess
}
