/*
 * Sends a concurrent-user report as a fixed binary POST body on a background thread, and falls
 * back once to a standby endpoint. CcuRequest takes a snapshot of account, configuration and time
 * values when it is constructed, builds the little-endian body in setBodyData and configures the
 * Request it holds. On a transport failure or an HTTP status of 300 or above, concurrent tags that
 * request with the error, points it at the standby URL, rebuilds the body and sends it again. The
 * callback gets the last response, on the worker thread.
 */
package com.galvivo.analytics

import com.galvivo.core.Configuration
import com.galvivo.core.HiveTime
import com.galvivo.core.Logger
import com.galvivo.core.Network
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.Result
import com.galvivo.protocol.UrlManager
import com.galvivo.standalone.HiveLifecycle
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object AnalyticsNetwork {
    //params: activeTime, playTime, playOutTime, prevLatency
    fun concurrent(activeTime: Long, playTime: Long, playOutTime: Long, prevLatency: Long, callback: (Response) -> Unit) {
        // Building the request here captures all snapshot values on the caller's thread, before
        // the worker starts.
        val request = CcuRequest(activeTime, playTime, playOutTime, prevLatency)
        Thread {
            var response = Network.sync(request.request)
            var retry = false
            var responseError = ""
            if (!response.isSuccess) {
                retry = true
                // A transport failure becomes the error header value: a timeout as "timeout",
                // anything else as the failure message cut to its first 255 characters.
                responseError = if (response.result.code == Result.Code.Timeout) {
                    "timeout"
                } else {
                    val failMessage = response.result.message
                    if (failMessage.length > 255) {
                        failMessage.substring(0, 255)
                    } else {
                        failMessage
                    }
                }
            } else if (response.httpStatusCode / 100 >= 3) {
                // Integer division groups statuses by class, so 302 or 503 (classes 3 and 5)
                // trigger the retry while 200 to 299 do not; the header then carries the code,
                // e.g. "503".
                retry = true
                responseError = response.httpStatusCode.toString()
            }
            if (retry) {
                request.request.header["X-Ccu-Active-Status"] = responseError
                request.request.url = UrlManager.StandByCcu.ccu
                // Only the standby timestamp changes, so the body keeps its length and the
                // Content-Length set in init still matches; reloadBody puts the new bytes into the
                // request.
                request.setBodyData(
                    HiveTime.getHiveTimeTimestamp().time,
                    prevLatency,
                    true
                )
                response = Network.sync(request.request)
            }
            callback(response)
        }.start()
    }
    class CcuRequest(
        var activeTime: Long,
        var playTime: Long,
        var playOutTime: Long,
        var prevLatencyTime: Long
    ) {
        companion object {
            private const val TAG = "[AnalyticsNetwork] "
        }
        val request = Request()
        /**
         * Seconds, while timestampMillis below is in milliseconds and stays the same for both
         * attempts.
         */
        val dateTime = HiveTime.getHiveTime().time / 1000
        val account = HiveLifecycle.account
        val appIndex = Configuration.appindex
        val serverId = Configuration.serverId
        var serverIdSize = serverId.toByteArray().size
        var prevLatency = prevLatencyTime
        val timestampMillis = HiveTime.getHiveTimeTimestamp().time
        val uid = if (account.uid != null) {
            account.uid!!.toLong()
        } else {
            0L
        }
        /**
         * The "UNKNOWN" value is replaced by two spaces, so the country field still fills its two
         * bytes.
         */
        val hiveCountry = if (Configuration.hiveCountry == "UNKNOWN") {
            "  "
        } else {
            Configuration.hiveCountry
        }
        var bodyByteLength = 0 //초기화 필요
        var byteBuffer: ByteBuffer = ByteBuffer.allocate(bodyByteLength)
        init {
            // The 99 fixed bytes are six longs (48), the size byte (1), six more longs (48) and
            // two country bytes; a 5-byte serverId gives a 104-byte body.
            bodyByteLength = serverIdSize + 99 //ByteBuffer(99byte) +  serverId.size(string size)
            setBodyData(0, prevLatency, false)

            request.apply {
                url = UrlManager.ActiveCcu.ccu
                method = Request.MethodType.POST
                contentType = Request.ContentType.OCTET_STREAM
                header["Content-Length"] = bodyByteLength.toString()
                body = byteBuffer.array()
                connectTimeoutSeconds = 15
                readTimeoutSeconds = 15
                sendObserver = false
                printNetworkLog = false
            }
        }
        fun setBodyData(
            timestampMillisStandby: Long,
            preLatency: Long,
            reloadBody: Boolean
        ) {
            val byteBuffer = ByteBuffer.allocate(bodyByteLength)
            // Any exception while writing, such as running past the allocated length, is only
            // logged; the buffer is still stored with whatever was written and zeros after it.
            val throwable = runCatching {
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
                byteBuffer.putLong(dateTime) //8byte
                byteBuffer.putLong(appIndex.toLong()) //16byte
                byteBuffer.putLong(account.vid?.toLong() ?: 0L) //24byte
                byteBuffer.putLong(account.did?.toLong() ?: 0L) //32byte
                byteBuffer.putLong(Configuration.sessionId) //40byte
                byteBuffer.putLong(playTime) //48byte
                // Single-byte length prefix for the serverId bytes that follow.
                byteBuffer.put(serverIdSize.toByte()) //49byte
                if (serverId.isNotBlank()) {
                    val strBytes = serverId.toByteArray()
                    byteBuffer.put(strBytes) //dynamic
                }
                byteBuffer.putLong(playOutTime) //+8byte
                byteBuffer.putLong(preLatency) //+8byte
                byteBuffer.putLong(timestampMillis) //+8byte
                byteBuffer.putLong(timestampMillisStandby) //+8byte
                byteBuffer.putLong(uid) //+8byte
                byteBuffer.putLong(activeTime) //+8byte
                val strBytes = hiveCountry.toByteArray()
                byteBuffer.put(strBytes)
            }.exceptionOrNull()
            throwable?.run {
                Logger.w(TAG + "CCURequest body configuration failed.\n" + this.message)
            }
            this.byteBuffer = byteBuffer
            if (reloadBody) {
                request.body = byteBuffer.array()
            }
        }
    }
}
