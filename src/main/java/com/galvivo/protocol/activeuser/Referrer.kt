/*
 * Pairs the referrer request with a response type that adds no fields. toResponse lets the base
 * class handle the reply first, then sets response.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.Response

/**
 * Reports the install referrer of the app.
 */
class Referrer : ActiveUser("referrer") {
    class ReferrerResponse(coreResponse: Response) : ActiveUserResponse(coreResponse)

    lateinit var response: ReferrerResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ReferrerResponse(coreResponse)
    }
}
