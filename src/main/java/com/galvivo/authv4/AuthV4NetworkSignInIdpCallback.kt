/*
 * Callback that copies a non-blank PGS player id into the pending SignInIdp request and then
 * resumes the waiting coroutine with true, ignoring the result and auth code.
 */
package com.galvivo.authv4

import com.galvivo.ResultAPI
import com.galvivo.core.HiveKeys
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.authv4.SignInIdp
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class AuthV4NetworkSignInIdpCallback(
    private val signInIdp: Protocol<SignInIdp>,
    private val cont: CancellableContinuation<Boolean>,
) : (ResultAPI, String?, String?) -> Unit {

    override fun invoke(
        result: ResultAPI,
        pgsPlayerId: String?,
        pgsAuthCode: String?,
    ) {
        if (!pgsPlayerId.isNullOrBlank()) {
            signInIdp.setParam(HiveKeys.KEY_pgs_player_id, pgsPlayerId)
        }
        // Resuming only while active keeps a second call, or a call after cancellation, from
        // throwing.
        if (cont.isActive) {
            cont.resume(true)
        }
    }
}
