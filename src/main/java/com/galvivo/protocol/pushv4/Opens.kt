package com.galvivo.protocol.pushv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * Reports that the user opened a push; the body is the push's `open` data.
 */
internal class Opens : PushV4({ UrlManager.PushV4.opens }) {
    internal class OpensResponse(coreResponse: Response) : PushV4Response(coreResponse)

    lateinit var response: OpensResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = OpensResponse(coreResponse)
    }
}
