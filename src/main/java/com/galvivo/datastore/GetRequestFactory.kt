package com.galvivo.datastore

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.datastore.Get

/**
 * Factory for creating instances of Get requests.
 *
 * This factory method instantiates a new [Get] object and casts it to
 * [ProtocolRequest].
 *
 * @return A [ProtocolRequest] instance, specifically a [Get] request.
 */
val GetRequestFactory: () -> ProtocolRequest = { Get::class.java.getDeclaredConstructor().newInstance() }
