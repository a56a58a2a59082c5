/*
 * Holds one HTTP request: its URL, method, content type, headers, body, timeouts and log flags,
 * with the timeouts taken from Configuration when the request is created. copyMirrorInstance
 * builds a request to another URL with the same settings, and toString prints logBody in place of
 * the raw body when logBody is set.
 */
package com.galvivo.core

/**
 * One HTTP request for [Network.sync].
 */
class Request(var url: String = "", var method: MethodType = MethodType.POST) {
    enum class MethodType(val value: String) { GET("GET"), POST("POST"), PUT("PUT"), DELETE("DELETE") }

    enum class ContentType(val value: String) {
        JSON("application/json; charset=utf-8"),
        FORM("application/x-www-form-urlencoded"),
        OCTET_STREAM("application/octet-stream")
    }

    var contentType: ContentType = ContentType.JSON
    val header: MutableMap<String, String> = mutableMapOf()
    var body: ByteArray = ByteArray(0)
    var readTimeoutSeconds: Int = Configuration.readTimeoutSeconds
    var connectTimeoutSeconds: Int = Configuration.connectTimeoutSeconds
    var printNetworkLog: Boolean = true
    var sendObserver: Boolean = false
    /** The body as the log shows it (the plain JSON of an encrypted body). */
    var logBody: String? = null

    /**
     * The same request sent to [mirrorUrl].
     */
    fun copyMirrorInstance(mirrorUrl: String): Request = Request().also {
        it.url = mirrorUrl
        it.method = method
        it.contentType = contentType
        // The copy gets its own header map, so headers added to it later do not reach this
        // request; the body array is shared, not copied.
        it.header.putAll(header)
        it.body = body
        it.readTimeoutSeconds = readTimeoutSeconds
        it.connectTimeoutSeconds = connectTimeoutSeconds
        it.printNetworkLog = printNetworkLog
        it.sendObserver = sendObserver
        it.logBody = logBody
    }

    override fun toString(): String = "Request(${method.value} $url, header=$header, body=${logBody ?: String(body)})"
}
