/*
 * Parses the reply to the session_log request, reading two session limits from the content JSON
 * only when the result succeeded. response is set after the base class has handled the reply.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.Response

/**
 * Reports the play sessions (start, length); gives the session limits.
 */
class SessionLog : ActiveUser("session_log") {
    class SessionLogResponse(coreResponse: Response) : ActiveUserResponse(coreResponse) {
        var session_max_num: Int = 0
        var session_max_time: Int = 0

        init {
            if (result.isSuccess) {
                val json = contentJSONObject
                // Both limits stay 0 on failure or when a key is absent, so 0 cannot be told apart
                // from a missing limit here.
                session_max_num = json.optInt("session_max_num")
                session_max_time = json.optInt("session_max_time")
            }
        }
    }

    lateinit var response: SessionLogResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SessionLogResponse(coreResponse)
    }
}
