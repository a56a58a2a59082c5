/*
 * Profile API upload call: url() supplies the upload endpoint, and toResponse stores the reply as
 * a ProfileApiResponse.
 */
package com.galvivo.protocol.profileapi

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class Upload : ProfileApi() {

    lateinit var response: ProfileApiResponse
        private set

    override fun url() = UrlManager.ProfileApi.upload

    override fun toResponse(coreResponse: Response) {
        response = ProfileApiResponse(coreResponse)
    }
}
