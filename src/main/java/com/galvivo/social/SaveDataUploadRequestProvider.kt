/*
 * Each call builds a new SaveDataUpload request reflectively through its no-argument constructor
 * and supplies it as a ProtocolRequest.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialotherapi.SaveDataUpload

internal object SaveDataUploadRequestProvider : () -> ProtocolRequest {
    override operator fun invoke() = SaveDataUpload::class.java.getDeclaredConstructor().newInstance()
}
