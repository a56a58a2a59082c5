/*
 * Posts the JSON body with the Base64 image to upload/image_with_json. The returned url is not
 * parsed here and stays in jsonResponseData.
 */
package com.galvivo.protocol.socialotherapi

import com.galvivo.core.Response

/**
 * Stores an image (Base64) and gives its url.
 */
class UploadImage : SocialOtherApi("upload/image_with_json") {
    class UploadImageResponse(coreResponse: Response) : SocialOtherApiResponse(coreResponse)

    lateinit var response: UploadImageResponse
        private set

    /**
     * Reading response before this runs throws, since it is lateinit.
     */
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UploadImageResponse(coreResponse)
    }
}
