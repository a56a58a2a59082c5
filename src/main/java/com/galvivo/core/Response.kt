package com.galvivo.core

/**
 * What [Network.sync] got back for [request].
 */
class Response(protocolRequest: Request, coreResult: Result) {
    val request: Request = protocolRequest
    val result: Result = coreResult
    var httpStatusCode: Int = -1
    /** The response headers; names match in any case, as HTTP header names do. */
    val header: MutableMap<String, String> = java.util.TreeMap(String.CASE_INSENSITIVE_ORDER)
    var content: ByteArray? = null
    var sessionGuid: String = ""
    var sessionIndex: Int = 0
    var connectLatency: Long = 0
    var transportLatency: Long = 0
    var responseLatency: Long = 0
    var networkType: String = ""

    val isSuccess: Boolean
        get() = result.isSuccess

    override fun toString(): String = "Response(${request.url}, status=$httpStatusCode, $result)"
}
