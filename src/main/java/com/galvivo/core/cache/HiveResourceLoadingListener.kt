/*
 * Callbacks for one resource load: bytes on success, a reason on failure.
 */
package com.galvivo.core.cache

interface HiveResourceLoadingListener {
    fun onLoadingComplete(url: String, bytes: ByteArray)
    fun onLoadingFailed(url: String, reason: String)
}
