package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.SignInPlayer

/**
 * Passed where a request factory of type () -> ProtocolRequest is expected; every call builds a
 * new SignInPlayer.
 */
object SignInPlayerFactory : () -> ProtocolRequest {
    // Creates the request through its no-argument constructor by reflection
    override fun invoke(): ProtocolRequest = SignInPlayer::class.java.getDeclaredConstructor().newInstance()
}
