/*
 * Each call builds a new UserMeNotification request reflectively through its no-argument
 * constructor and supplies it as a ProtocolRequest.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.UserMeNotification

internal object UserMeNotificationRequestProvider : () -> ProtocolRequest {
    override operator fun invoke() = UserMeNotification::class.java.getDeclaredConstructor().newInstance()
}
