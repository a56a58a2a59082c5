/*
 * Supplies the AcaGetAuthToken request that SocialAccount.refresh() uses, building a new one
 * reflectively on each call.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.AcaGetAuthToken

internal object SocialAccountRefreshRequestProvider : () -> ProtocolRequest {
    override operator fun invoke() = AcaGetAuthToken::class.java.getDeclaredConstructor().newInstance()
}
