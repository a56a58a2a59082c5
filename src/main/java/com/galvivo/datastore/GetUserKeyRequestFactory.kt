package com.galvivo.datastore

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.datastore.GetUserKey

/**
 * Factory for creating instances of GetUserKey requests.
 *
 * This factory method instantiates a new [GetUserKey] object and casts it to
 * [ProtocolRequest].
 *
 * @return A [ProtocolRequest] instance, specifically a [GetUserKey] request.
 */
val GetUserKeyRequestFactory: () -> ProtocolRequest =
    { GetUserKey::class.java.getDeclaredConstructor().newInstance() }
