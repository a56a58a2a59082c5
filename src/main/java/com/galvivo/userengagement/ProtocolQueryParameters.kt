package com.galvivo.userengagement

import com.galvivo.protocol.Protocol

/**
 * Adds the query parameters of the engagement event being handled (UserEngagementEvent.setQueryParameters)
 * to the params of [to]; a name [from] already has keeps its value. Without an event it adds nothing.
 */
fun appendQueryParameters(from: Protocol<*>, to: Protocol<*>) {
    val query = UserEngagementEvent.appendQueryParameters(null)
    for (name in query.keys()) {
        if (!from.hasParam(name)) to.setParam(name, query.opt(name))
    }
}

/** [appendQueryParameters] with this request as the one whose params are kept. */
@JvmName("appendQueryParametersTo")
fun Protocol<*>.appendQueryParameters(to: Protocol<*>) = appendQueryParameters(this, to)
