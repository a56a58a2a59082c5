/*
 * Each call builds a new UploadImage request reflectively through its no-argument constructor and
 * supplies it as a ProtocolRequest.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialotherapi.UploadImage

internal object UploadImageRequestProvider : () -> ProtocolRequest {
    override operator fun invoke() = UploadImage::class.java.getDeclaredConstructor().newInstance()
}
