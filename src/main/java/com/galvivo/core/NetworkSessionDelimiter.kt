package com.galvivo.core

import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * Tags each response with the session it was sent in and its index in that session.
 */
object NetworkSessionDelimiter {
    @Volatile private var sessionGuid = UUID.randomUUID().toString()
    private val sessionIndex = AtomicInteger(0)

    fun currentSessionGuid(): String = sessionGuid

    fun incrementAndGetSessionIndex(): Int = sessionIndex.incrementAndGet()

    fun reset() {
        sessionGuid = UUID.randomUUID().toString()
        sessionIndex.set(0)
    }
}
