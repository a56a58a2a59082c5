/*
 * Fans network responses out to registered callbacks. Registration with Network happens in the
 * object's init, so it starts on the first access, such as attach. Each response is then delivered
 * on a background thread, and a failing callback is logged and skipped.
 */
package com.galvivo.core

import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.CopyOnWriteArraySet

object NetworkObserver {
    private val observers = CopyOnWriteArraySet<(r: Response) -> Unit>()

    fun attach(observer: (r: Response) -> Unit): Boolean {
        return observers.add(observer)
    }

    fun detach(observer: (r: Response) -> Unit): Boolean {
        return observers.remove(observer)
    }

    private fun notify(response: Response) {
        // Skipped when no callbacks exist or when the request opted out through sendObserver.
        if (observers.isEmpty() || !response.request.sendObserver) return

        Handler(observerThread.looper).post {
            runCatching {
                observers.forEach {
                    runCatching {
                        it.invoke(response)
                    }.onFailure {
                        Logger.w("NetworkObserver observer invoke failed: $it")
                    }
                }
            }.onFailure {
                Logger.w("NetworkObserver notify failed: $it")
            }
        }
    }

    private val observerThread: HandlerThread by lazy {
        HandlerThread("networkObserverThread").apply {
            isDaemon = true
            start()
        }
    }

    init {
        Network.observer = { notify(it) }
    }
}
