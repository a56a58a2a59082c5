/*
 * Pairs the get_whitelist_domain request with a response type that adds no fields, so callers read
 * the reply through ActiveUserResponse once toResponse has run.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.Response

/**
 * The domains the SDK's WebViews may open.
 */
class GetWhiteListDomainByActiveUser : ActiveUser("get_whitelist_domain") {
    class GetWhiteListDomainByActiveUserResponse(coreResponse: Response) : ActiveUserResponse(coreResponse)

    lateinit var response: GetWhiteListDomainByActiveUserResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetWhiteListDomainByActiveUserResponse(coreResponse)
    }
}
