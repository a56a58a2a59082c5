/*
 * Requests the whitelist domain and suspends until the callback fires.
 */
package com.galvivo.auth

import com.galvivo.AuthV4
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

suspend fun requestGetWhiteListDomain(): Boolean {
    LoggerImpl.i(AuthV4.TAG, "[requestGetWhiteListDomain (initialize flow 2). provision/get-whitelist-domain 통신]")

    // Resumes with true whatever the callback reports, so this never returns false.
    return suspendCancellableCoroutine { continuation ->
        AuthNetwork.ActiveUser.getWhiteListDomainByActiveUser { _, _ ->
            continuation.resume(true)
        }
    }
}
