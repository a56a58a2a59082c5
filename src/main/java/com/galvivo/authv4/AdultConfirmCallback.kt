/*
 * Turns a result-and-identity callback into a coroutine resume, passing both back to the waiting
 * caller as one pair.
 */
package com.galvivo.authv4

import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.authv4.IdentityVerification.Identity
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class AdultConfirmCallback(
    private val cont: CancellableContinuation<Pair<ResultAPI, Identity?>>
) : (ResultAPI, Identity?) -> Unit {
    override fun invoke(resultApi: ResultAPI, identity: Identity?) {
        LoggerImpl.d("[onSignInFinish] adultConfirmResult: $resultApi")

        // This guard means a second call, or one after cancellation, is ignored instead of
        // throwing.
        if (cont.isActive) {
            cont.resume(Pair(resultApi, identity))
        }
    }
}
