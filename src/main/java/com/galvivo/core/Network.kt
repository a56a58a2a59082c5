/*
 * Sends one HTTP request synchronously with HttpURLConnection and packs the status, first header
 * values, decoded body bytes, timings and session tags into a Response. sync builds the Response
 * as Failed up front and upgrades it only on HTTP 200. Connection failures become result codes
 * rather than exceptions, and the finally block always fills in latencies and network type. The
 * observer then sees every returned Response, whether it succeeded or failed. Logging goes through
 * syncLog, so each request's printNetworkLog flag decides whether anything is written.
 */
package com.galvivo.core

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import kotlin.math.abs

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection

object Network {
    /**
     * Optional hook that sync calls last with every Response it returns, after the timing logs,
     * whether the call succeeded or failed.
     */
    internal var observer: ((Response)->Unit)? = null


    private fun syncLog(request: Request, log: String, type: Logger.LogType = Logger.LogType.Debug) {
        if (request.printNetworkLog) {
            Logger.coreLog(log, type)
        }
    }

    /**
     * Never throws for connection, I/O or stream errors, because all of them are caught and mapped
     * to a result code. Callers must inspect result.code and httpStatusCode instead.
     */
    fun sync(request: Request): Response {
        val response = Response(protocolRequest = request, coreResult = Result(Result.Code.Failed))
        // The session index is taken before any I/O, so it advances on every call, including calls
        // whose URL turns out to be invalid.
        response.sessionGuid = NetworkSessionDelimiter.currentSessionGuid()
        response.sessionIndex = NetworkSessionDelimiter.incrementAndGetSessionIndex()

        // Used only to tag log lines. Two different requests can share a hash code.
        val requestId = request.hashCode()
        val startTimestamp = System.nanoTime()
        syncLog(request, "Network [$requestId] Start network sync. $request")

        var connection: HttpURLConnection? = null
        var transportTimestamp: Long = -1
        try {
            connection = URL(request.url).openConnection() as HttpURLConnection

            if (connection is HttpsURLConnection) {
                // Logs the session validity and then delegates to the platform default verifier,
                // so the verification outcome itself is unchanged.
                connection.hostnameVerifier = HostnameVerifier { s, sslSession ->
                    val hostNameVerifierLog = "Network [$requestId] ($s) host verifier: ${sslSession.isValid}"
                    syncLog(request, hostNameVerifierLog)
                    HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession)
                }
            }

            connection.requestMethod = request.method.value
            connection.useCaches = false
            connection.instanceFollowRedirects = true

            // Timeouts are configured in seconds and converted to milliseconds. A value of 0
            // leaves the wait unlimited under HttpURLConnection rules.
            connection.readTimeout = request.readTimeoutSeconds * 1000
            connection.connectTimeout = request.connectTimeoutSeconds * 1000

            request.header.forEach {
                connection.setRequestProperty(it.key, it.value)
            }

            // These headers are added after the custom headers, so a Content-Type already in
            // request.header gets a second value rather than being replaced.
            connection.addRequestProperty("Content-Type", request.contentType.value)
            connection.addRequestProperty("Connection", "close")
            connection.addRequestProperty("HiveCore-Agent", "Hive_Core_v25.8.0")

            when (request.method) {
                Request.MethodType.GET -> {
                    connection.doOutput = false
                }

                else -> {
                    // The fixed length must match the body exactly. Opening outputStream already
                    // sends the request, so the later connect() only matters for GET.
                    connection.setFixedLengthStreamingMode(request.body.size)
                    connection.doOutput = true
                    connection.outputStream.use { outStream ->
                        with(outStream) {
                            write(request.body)
                            flush()
                        }
                    }
                }
            }

            connection.connect()

            // Reading responseCode performs the exchange if it has not happened yet. An I/O
            // failure here falls into the generic Exception branch as Unknown.
            response.httpStatusCode = connection.responseCode
            response.result.message = connection.responseMessage
            // Marks the point where a status line arrived. Everything before it counts as connect
            // latency and everything after as transport latency.
            transportTimestamp = System.nanoTime()


            syncLog(request, "Network [$requestId] response [HttpStatusCode] : ${response.httpStatusCode} [Message] : ${response.result.message}")

            // Only exactly 200 becomes Success. Other 2xx codes such as 204 keep the initial
            // Failed code, although their bytes are still stored.
            if (response.httpStatusCode == HttpURLConnection.HTTP_OK) {
                response.result.code = Result.Code.Success
            }

            // The null key carries the status line and is skipped. For repeated headers only the
            // first value is kept.
            connection.headerFields.forEach { (key, value) ->
                if (key != null) {
                    response.header[key] = value[0]
                }
            }

            syncLog(request, "Network [$requestId] response [Header Fields] : ${connection.headerFields}")
            syncLog(request, "Network [$requestId] response [Content Encoding Type] : ${connection.contentEncoding}")

            val stream = runCatching {
                when {
                    // A null contentEncoding matches neither comparison and falls through to the
                    // raw stream.
                    connection.contentEncoding.equals("gzip", true) -> {
                        GZIPInputStream(connection.inputStream)
                    }

                    connection.contentEncoding.equals("deflate", true) -> {
                        InflaterInputStream(
                            connection.inputStream,
                            Inflater(false)
                        )
                    }

                    else -> {
                        connection.inputStream
                    }
                }
            }.getOrElse { e ->
                syncLog(request, "Network [$requestId] response [ErrorStream] : $e")
                // For example, a 404 with no error stream yields empty content and keeps Failed. A
                // failure with status below 400 rethrows into the catch blocks below.
                connection.errorStream ?: if (response.httpStatusCode >= 400) ByteArrayInputStream(ByteArray(0)) else throw e
            }

            // Avoids double buffering. Closing the wrapper through use also closes the underlying
            // connection stream.
            val _stream = stream as? BufferedInputStream ?: BufferedInputStream(stream, 8 * 1024)

            val bytes = _stream.use { streamReader -> streamReader.readBytes() }
            // This decoded text is only for the log. response.content always receives the raw
            // bytes regardless of content type.
            val contentText = connection.contentType?.let {
                if (it.contains("text/plain", ignoreCase = true) ||
                    it.contains("text/html", ignoreCase = true) ||
                    it.contains("json", ignoreCase = true)
                ) {
                    String(bytes, Charsets.UTF_8)
                } else {
                    "Can't human-readable content type: ${connection.contentType}"
                }
            } ?: "No Content Type"

            syncLog(request, "Network [$requestId] response [Content] : \n$contentText")

            response.content = bytes
        } catch (e: IllegalArgumentException) {
            val errorLog = "Network [$requestId] IllegalArgumentException(${request.url}) : $e"
            response.result.code = Result.Code.InvalidParameters
            response.result.message = errorLog
            syncLog(request, errorLog, Logger.LogType.Error)

        } catch (e: MalformedURLException) {
            val errorLog = "Network [$requestId] Invalid Url(${request.url}) : $e"
            response.result.code = Result.Code.InvalidParameters
            response.result.message = errorLog
            syncLog(request, errorLog, Logger.LogType.Error)

        } catch (e: SocketTimeoutException) {
            val errorLog = "Network [$requestId] SocketTimeoutException(${request.url}) : $e"
            response.result.code = Result.Code.Timeout
            response.result.message = errorLog
            syncLog(request, errorLog, Logger.LogType.Error)

        } catch (e: Exception) {
            val errorLog = "Network [$requestId] Exception(${request.url}) : $e"
            response.result.code = Result.Code.Unknown
            // Appends to any status message already read, so a failure after the response line
            // keeps the server's message in front.
            response.result.message = "${response.result.message} $errorLog"
            syncLog(request, errorLog, Logger.LogType.Error)

        } catch (e: Throwable) {
            val errorLog = "Network [$requestId] Throwable(${request.url}) : $e"
            response.result.code = Result.Code.Unknown
            response.result.message = "${response.result.message} $errorLog"
            syncLog(request, errorLog, Logger.LogType.Error)

        } finally {
            val endTimestamp = System.nanoTime()
            // -1 means no response line was read. Connect latency then spans the whole call and
            // transport latency is 0, e.g. a failure at 250 ms gives 250, 0 and 250.
            if (transportTimestamp == -1L) {
                transportTimestamp = endTimestamp
            }

            response.connectLatency = elapsedMilliTime(startTimestamp, transportTimestamp)
            response.transportLatency = elapsedMilliTime(transportTimestamp, endTimestamp)
            response.responseLatency = elapsedMilliTime(startTimestamp, endTimestamp)
            response.networkType = Platform.readNetworkType()
            // Runs even after failures. Exceptions from disconnect are swallowed so they cannot
            // replace the result already recorded.
            try {
                connection?.disconnect()
            } catch (_: Exception) {
                // intentionally ignore failure on resource release.
            }
        }

        syncLog(request, "Network [$requestId] network connectLatency: ${response.connectLatency} ms.")
        syncLog(request, "Network [$requestId] network transportLatency: ${response.transportLatency} ms.")
        syncLog(request, "Network [$requestId] network sync ended. It took ${response.responseLatency} ms.")
        observer?.invoke(response)
        return response
    }


    /**
     * Uses the absolute difference and truncates integer nanoseconds to whole milliseconds, e.g.
     * 2,999,999 ns gives 2 ms.
     */
    private fun elapsedMilliTime(t0: Long, t1: Long = System.nanoTime()): Long {
        return abs(t1 - t0) / 1000000
    }
}
