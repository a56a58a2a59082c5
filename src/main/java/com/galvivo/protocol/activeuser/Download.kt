/*
 * Posts the "download" active-user request and parses the reply into DownloadResponse. Call
 * toResponse before reading response, because the lateinit field is set only there.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.Response

/**
 * Registers the device on its first start; gives its did and the session limits.
 */
class Download : ActiveUser("download") {
    class DownloadResponse(coreResponse: Response) : ActiveUserResponse(coreResponse) {
        var did: String = ""
        var session_max_num: Int = 0
        var session_max_time: Int = 0

        /**
         * If the call failed, the fields keep their defaults (an empty did and zero limits). If
         * the call succeeded but keys are missing, optString and optInt also give empty or zero.
         */
        init {
            if (result.isSuccess) {
                val json = contentJSONObject
                did = json.optString("did")
                session_max_num = json.optInt("session_max_num")
                session_max_time = json.optInt("session_max_time")
            }
        }
    }

    lateinit var response: DownloadResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DownloadResponse(coreResponse)
    }
}
