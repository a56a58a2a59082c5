/*
 * No-argument callback that resumes the waiting coroutine with null, only while it is still
 * active.
 */
package com.galvivo.authv4

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ResumeIfActiveAction(private val cont: CancellableContinuation<Any?>) : () -> Unit {
    override fun invoke() {
        if (cont.isActive) {
            cont.resume(null)
        }
    }
}
