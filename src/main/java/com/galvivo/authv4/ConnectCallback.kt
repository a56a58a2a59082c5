package com.galvivo.authv4

import com.galvivo.ResultAPI
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.authv4.Connect
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Callback that sets the player id on the connect request, if one is
 * given, and resumes the waiting continuation with `true`.
 */
internal class ConnectCallback(
    private val connect: Protocol<Connect>,
    private val cont: CancellableContinuation<Boolean>,
) : (ResultAPI, String?, String?) -> Unit {
    /**
     * The result is not checked, so even a failure resumes with true.
     */
    override fun invoke(result: ResultAPI, playerId: String?, ignored: String?) {
        // Attach the player id to the connect request when one is given.
        if (!playerId.isNullOrBlank()) {
            connect.setParam(com.galvivo.core.HiveKeys.KEY_pgs_player_id, playerId)
        }
        // Guards against resuming a cancelled or already resumed continuation, which would throw.
        if (cont.isActive) cont.resume(true)
    }
}
