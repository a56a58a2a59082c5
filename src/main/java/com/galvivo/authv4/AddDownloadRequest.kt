/*
 * Supplies a new AddDownload request on each call, built by reflection through its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.provision.AddDownload

internal object AddDownloadRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = AddDownload::class.java.getDeclaredConstructor().newInstance()
}
