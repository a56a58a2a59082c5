package com.galvivo.datastore

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.datastore.Insert

/**
 * Factory for creating instances of Insert requests.
 *
 * This factory method instantiates a new [Insert] object and casts it to
 * [ProtocolRequest].
 *
 * @return A [ProtocolRequest] instance, specifically an [Insert] request.
 */
val InsertRequestFactory: () -> ProtocolRequest =
    { Insert::class.java.getDeclaredConstructor().newInstance() }
