/*
 * Builds a new MetadataInitInteraction request on each call by reflection, so no instance is
 * shared between callers.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.provision.MetadataInitInteraction

internal object MetadataInitInteractionRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest =
        MetadataInitInteraction::class.java.getDeclaredConstructor().newInstance()
}
