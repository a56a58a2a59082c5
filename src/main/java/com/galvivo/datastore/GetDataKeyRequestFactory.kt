package com.galvivo.datastore

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.datastore.GetDataKey

/**
 * Factory for creating instances of GetDataKey requests.
 *
 * This factory method instantiates a new [GetDataKey] object and casts it to
 * [ProtocolRequest].
 *
 * @return A [ProtocolRequest] instance, specifically a [GetDataKey] request.
 */
val GetDataKeyRequestFactory: () -> ProtocolRequest = { GetDataKey::class.java.getDeclaredConstructor().newInstance() }
