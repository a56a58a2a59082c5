/*
 * Social API call to the device/use_pgs endpoint. After the base toResponse runs,
 * DeviceUsePgsResponse reads the Play Games flag and the retry count.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.Response

/**
 * Whether this device signs in with Play Games, and how many retries it gets.
 */
class DeviceUsePgs : SocialApi("device/use_pgs") {
    class DeviceUsePgsResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        var usePgs: Boolean = false
        var maxRetryPgs: Int = 0

        init {
            // Only the network result is checked here, not the reply's error code. Absent keys
            // give false and 0.
            if (result.isSuccess) {
                val json = contentJSONObject
                usePgs = json.optBoolean("use_pgs")
                maxRetryPgs = json.optInt("max_retry_pgs")
            }
        }
    }

    lateinit var response: DeviceUsePgsResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceUsePgsResponse(coreResponse)
    }
}
