/*
 * Drains the loader's task queue on a coroutine. Each URL is served from the loader's cache, or
 * else fetched with a blocking GET, and a non-empty successful body is cached. Results reach each
 * task's listener through that task's handler. The atomic idle flag lets one drain run at a time
 * per worker, so calls to work() made while busy return at once. While the loader reports a delay,
 * uncached tasks are held back and requeued after the queue empties.
 */
package com.galvivo.core.cache

import com.galvivo.core.Logger
import com.galvivo.core.Network
import com.galvivo.core.Request
import com.galvivo.core.Response
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HiveResourceWorker(
    private val loader: HiveResourceLoader,
    private val dispatcher: CoroutineDispatcher
) {
    private var isIdle: AtomicBoolean = AtomicBoolean(true)
    /**
     * Tags log lines so that output from separate workers can be told apart.
     */
    private val hashCode: Int = hashCode()

    fun work() {
        // Only the caller that flips idle to busy starts a drain.
        if (isIdle.compareAndSet(true, false)) {
            Logger.d("[HiveResourceWorker]($hashCode) worker state: working")
            CoroutineScope(dispatcher).launch {
                val delayedTasks: MutableList<HiveResourceRequestData> = mutableListOf()
                while (loader.peekTaskQueue() != null) {
                    // A null poll after a non-null peek just rechecks the queue.
                    val data: HiveResourceRequestData = loader.pollTaskQueue() ?: continue
                    val cached: ByteArray? = loader.readCache(data.url)
                    if (cached != null) {
                        Logger.d("[HiveResourceWorker]($hashCode) cache data exist: ${data.url}")
                        data.listener?.apply {
                            data.handler.post {
                                Logger.d("[HiveResourceWorker]($hashCode) onLoadingComplete: ${data.url}")
                                onLoadingComplete(data.url, cached)
                            }
                        }
                        continue
                    }
                    if (loader.isDelayed()) {
                        delayedTasks.add(data)
                        continue
                    }
                    val response: Response = Network.sync(Request(data.url, Request.MethodType.GET))
                    val bytes: ByteArray? = response.content
                    val reason: String = response.result.message
                    // A successful response with an empty or null body still counts as a failure.
                    if (response.result.isSuccess && bytes != null && bytes.isNotEmpty()) {
                        loader.writeCache(data.url, bytes)
                        data.listener?.apply {
                            data.handler.post {
                                Logger.d("[HiveResourceWorker]($hashCode) onLoadingComplete: ${data.url}")
                                onLoadingComplete(data.url, bytes)
                            }
                        }
                    } else {
                        data.listener?.apply {
                            data.handler.post {
                                Logger.w("[HiveResourceWorker]($hashCode) onLoadingFailed: $reason, url: ${data.url}")
                                onLoadingFailed(data.url, reason)
                            }
                        }
                    }
                }
                // Put tasks deferred while loading was delayed back into the queue.
                delayedTasks.forEach { loader.offerTaskQueue(it) }
                // Idle is restored before the recheck so that the call below can win
                // compareAndSet.
                isIdle.set(true)
                Logger.d("[HiveResourceWorker]($hashCode) worker state: idle")
                // A task queued just before idle was restored would otherwise wait for a later call.
                if (loader.peekTaskQueue() != null && !loader.isDelayed()) {
                    work()
                }
            }
        }
    }
}
