package com.galvivo.protocol.socialotherapi

import com.galvivo.core.Response

/**
 * Stores the save data (data, hash) of the signed-in user.
 */
class SaveDataUpload : SocialOtherApi("savedata/upload") {
    class SaveDataUploadResponse(coreResponse: Response) : SocialOtherApiResponse(coreResponse)

    lateinit var response: SaveDataUploadResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SaveDataUploadResponse(coreResponse)
    }
}
