/*
 * Wraps one ProtocolRequest and sends it through the core Network layer, adding OAuth token
 * refresh, a two-thread retry race and a mirror URL fallback. Each request() call runs
 * innerRequest. It refreshes a token about to expire, builds the core request with toCoreRequest
 * and sends it through mirrorUrl and retryNetwork. After a 401 it refreshes the token and sends
 * once more, then passes the final Response to toResponse. The same request object is filled in
 * and returned, so one Protocol instance carries one request and its latest result.
 */
package com.galvivo.protocol

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.widget.Toast
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Network
import com.galvivo.core.OauthToken
import com.galvivo.core.Platform
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.Result
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicBoolean

/**
 * API 요청 및 응답 프로세스를 처리하기 위해 재정의된 프로토콜 통신 클래스입니다.
 *
 * 미러 URL 재시도, OAuth 엑세스 토큰 재설정 등 API 요청 프로세스를 담당합니다.
 */

class Protocol<T: ProtocolRequest>(createT: () -> T) {
    companion object {
        inline operator fun <reified T: ProtocolRequest> invoke(): Protocol<T> {
            // Builds the request by reflection, so T needs an accessible no-argument constructor;
            // this lets callers write Protocol<MyRequest>() without passing a factory.
            return Protocol<T> { T::class.java.newInstance() }
        }
    }
    
    /**
     * When true, sends go through the two-thread race in retryNetwork; when false, a single
     * Network.sync call is made.
     */
    var retryNetwork = Configuration.retryNetwork
    var autoRefreshOauthToken = true
    private val protocolRequest: T = createT()

    /**
     * After request() returns, this object also holds whatever toResponse read from the response.
     */
    fun getProtocol() = protocolRequest

    /**
     * Setters return this Protocol so calls can be chained before request().
     */
    fun setHeader(key: HiveKeys, value: String) = apply { protocolRequest.setHeader(key, value) }
    fun setHeader(name: String, value: String) = apply { protocolRequest.setHeader(name, value) }
    fun setParam(key: HiveKeys, value: Any?) = apply { protocolRequest.setParam(key, value) }
    fun setParam(name: String, value: Any?) = apply { protocolRequest.setParam(name, value) }
    fun setOauthToken(token: OauthToken) = apply { protocolRequest.setOauthToken(token) }

    fun hasParam(key: HiveKeys) = protocolRequest.hasParam(key)
    fun hasParam(name: String) = protocolRequest.hasParam(name)

    fun isNull(key: HiveKeys) = protocolRequest.isNull(key)
    fun isNull(name: String) = protocolRequest.isNull(name)

    fun request(): T {
        return innerRequest()
    }

    /**
     * The callback runs on a new daemon HandlerThread, not the main thread, and the thread quits
     * after the callback returns.
     */
    fun request(callback: (T) -> Unit) {
        val thread = HandlerThread("ProtocolRequestThread_" + this.hashCode())
        thread.isDaemon = true
        thread.start()
        Handler(thread.looper).post {
            callback(innerRequest())
            thread.quit()
        }
    }

    private fun innerRequest(): T {
        // Refreshes ahead of sending when the token expires within a 60-second margin; with no
        // token isExpireOauthToken returns false and nothing happens.
        if (autoRefreshOauthToken && protocolRequest.isExpireOauthToken(60)) {
            protocolRequest.refreshOauthToken()
        }

        val coreResponse = protocolRequest.toCoreRequest().mirrorUrl()
        protocolRequest.toResponse(coreResponse.refreshOauthTokenAndRequest())
        return protocolRequest
    }

    private fun Request.mirrorUrl(): Response {
        // With no network nothing is sent; a NotConnected response is logged and returned.
        if (Platform.readNetworkType() == "notConnected") {
            return Response(
                protocolRequest = this,
                coreResult = Result(Result.Code.NotConnected, "Network not connected.")
            ).also { Logger.protocolLog("[HiveProtocol] Network not connected. $it", Logger.LogType.Warning) }
        }

        // In direct mode the mirror copy becomes the retry request, so the mirror is tried inside
        // the race itself; this is null when no mirror URL is known for url.
        val urlDirectRequest = if (Configuration.isMirrorUrlDirect) {
            UrlManager.getMirrorUrl(url)?.let { copyMirrorInstance(it) }
        } else {
            null
        }
        val coreResponse = this.retryNetwork(urlDirectRequest)
        
        // Without direct mode, a failed response leads to a second full send against the mirror
        // URL; if no mirror exists, the first failure is returned.
        return if (!coreResponse.isSuccess && urlDirectRequest == null) {
            UrlManager.getMirrorUrl(url)?.let { mirrorUrl ->
                copyMirrorInstance(mirrorUrl).apply {
                    Logger.protocolLog("\n[HiveProtocol] Mirror Url: $mirrorUrl", Logger.LogType.Warning)
                    // The toast shows only when logging is enabled and is posted to the main
                    // looper because Toast must run on a UI thread.
                    if (Logger.logEnable) Handler(Looper.getMainLooper()).post {
                        Toast.makeText(HiveCoreInitializer.initContext, "[HIVEProtocol] Mirror Url: $mirrorUrl", Toast.LENGTH_LONG).show()
                    }
                }.let { retryNetwork(it) }
            } ?: coreResponse
        } else {
            coreResponse
        }
    }

    // Thread A sends the original request; thread B sends the retry request after 5 seconds
    // or as soon as the original request fails. A successful response wins over a failed one.
    private fun Request.retryNetwork(retryRequest: Request? = null): Response {
        val hashCode = this@Protocol.hashCode()
        // takeIf yields null when retrying is off, which falls through to the single Network.sync
        // at the end.
        this@Protocol.retryNetwork.takeIf { b -> b }
            ?.let { _ ->
                var throwable: Throwable? = null
                val threadA = RetryHandlerThread("httpRetryThread_$hashCode-A")
                    .apply { isDaemon = true }
                val threadB = RetryHandlerThread("httpRetryThread_$hashCode-B")
                    .apply { isDaemon = true }

                try {
                    threadA.start()
                    threadB.start()

                    val handlerA = threadA.retryHandler
                    val handlerB = threadB.retryHandler
                    // Ensures the retry request is sent at most once, whether the 5-second delay
                    // or a failed original request triggered it.
                    val sendObserverRequestLockA = AtomicBoolean(true)
                    val retryA = Runnable {
                        if (sendObserverRequestLockA.getAndSet(false)) {
                                threadB.httpResponse = Network.sync(retryRequest ?: this)
                                // Quitting both loopers lets each thread end once its current work
                                // finishes, so both joins below can return.
                                threadA.quit()
                            threadB.quit()
                        }
                    }

                    val retryB = Runnable {
                        val coreResponse = Network.sync(this)
                        // On success, quitting B's looper drops the pending delayed retryA, so no
                        // retry is sent.
                        if (coreResponse.isSuccess) threadB.quit() else handlerB.post(retryA)
                        threadA.httpResponse = coreResponse
                        threadA.quit()
                    }

                    if (!handlerA.post(retryB)) {
                        Logger.protocolLog("[HiveProtocol] retryNetwork $hashCode-A handler post failed.", Logger.LogType.Warning)
                    }
                    if (!handlerB.postDelayed(retryA, 5_000L)) {
                        Logger.protocolLog("[HiveProtocol] retryNetwork $hashCode-B handler postDelayed failed.", Logger.LogType.Warning)
                    }

                    // Each join waits until that thread's looper has quit, so both responses are
                    // settled before one is chosen; exceptions from join are ignored.
                    try { threadA.join() } catch (e: Throwable) {}
                    try { threadB.join() } catch (e: Throwable) {}
                }
                catch (e: Throwable) {
                    throwable = e
                }
                throwable?.let { Logger.protocolLog("[HiveProtocol] retryNetwork $hashCode Exception: $it", Logger.LogType.Warning) }

                // Interrupts both threads so that neither is left running if an exception skipped
                // the joins.
                try { threadA.interrupt() } catch (e: Throwable) {}
                try { threadB.interrupt() } catch (e: Throwable) {}

                // A successful response wins over a failed one, the retry response wins between
                // equals, and Failed is returned if neither thread produced one.
                return threadB.httpResponse?.takeIf { it.isSuccess } ?: threadA.httpResponse?.takeIf { it.isSuccess }
                    ?: threadB.httpResponse ?: threadA.httpResponse ?: Response(protocolRequest = this, coreResult = Result(Result.Code.Failed))
            }
            ?: return Network.sync(retryRequest ?: this)
    }

    private fun Response.refreshOauthTokenAndRequest(): Response {
        // Only a 401 triggers this, and clearing autoRefreshOauthToken first limits
        // refresh-and-resend to once per instance; it also turns off the pre-send refresh in
        // innerRequest for later calls.
        if (autoRefreshOauthToken && this.httpStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            autoRefreshOauthToken = false
            if (protocolRequest.refreshOauthToken()) {
                Logger.protocolLog("[HiveProtocol] Refresh OAuth-Token and 2nd Request.", Logger.LogType.Debug)
                // The resend passes through mirrorUrl again but not through this method, so a
                // second 401 is returned as is.
                return protocolRequest.toCoreRequest().mirrorUrl()
            }
        }
        return this
    }

    override fun toString(): String {
        return protocolRequest.toString()
    }

    private inner class RetryHandlerThread(name: String): HandlerThread(name) {
        private var mHandler: Handler? = null
        var httpResponse: Response? = null

        /**
         * Creates the Handler on first use; looper is only usable after start(), which
         * retryNetwork calls before reading this.
         */
        val retryHandler: Handler
            get() {
                return mHandler ?: Handler(looper).also { mHandler = it }
            }
    }
}
