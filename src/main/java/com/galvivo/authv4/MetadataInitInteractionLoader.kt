package com.galvivo.authv4

import com.galvivo.ResultAPI

/**
 * Loads the metadata init interaction and hands the result and its
 * payload to the callback.
 */
internal class MetadataInitInteractionLoader(
    private val forceReload: Boolean,
    private val callback: (ResultAPI, com.galvivo.protocol.provision.MetadataInitInteraction?) -> Unit,
) {
    /**
     * Suspends until the network call returns, then invokes the callback exactly once.
     */
    suspend operator fun invoke() {
        // The payload may be null, and it is passed on unchecked.
        val (result, payload) = AuthV4Network.Provision.getMetadataInitInteraction(forceReload)
        callback(result, payload)
    }
}
