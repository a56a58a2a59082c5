/*
 * Parses the reply to the update_did request: a did and two session limits, read only when the
 * result succeeded. response is set after the base class has handled the reply.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.Response

/**
 * Refreshes the device record of the did; gives the did to keep and the session limits.
 */
class UpdateDid : ActiveUser("update_did") {
    class UpdateDidResponse(coreResponse: Response) : ActiveUserResponse(coreResponse) {
        var did: String = ""
        var session_max_num: Int = 0
        var session_max_time: Int = 0

        init {
            if (result.isSuccess) {
                val json = contentJSONObject
                // Stays blank on failure or when the key is absent, so check the result before
                // storing it in place of an existing did.
                did = json.optString("did")
                session_max_num = json.optInt("session_max_num")
                session_max_time = json.optInt("session_max_time")
            }
        }
    }

    lateinit var response: UpdateDidResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UpdateDidResponse(coreResponse)
    }
}
