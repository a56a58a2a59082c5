/*
 * Profile API file-upload call: url() supplies the uploadFile endpoint, and toResponse stores the
 * reply as a ProfileApiResponse.
 */
package com.galvivo.protocol.profileapi

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class UploadFile : ProfileApi() {

    lateinit var response: ProfileApiResponse
        private set

    override fun url() = UrlManager.ProfileApi.uploadFile

    override fun toResponse(coreResponse: Response) {
        response = ProfileApiResponse(coreResponse)
    }
}
