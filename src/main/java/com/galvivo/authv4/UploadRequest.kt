/*
 * Supplies a new Upload request on each call, built by reflection through its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.profileapi.Upload

internal object UploadRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = Upload::class.java.getDeclaredConstructor().newInstance()
}
