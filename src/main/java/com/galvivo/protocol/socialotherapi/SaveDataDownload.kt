/*
 * Posts the JSON body to savedata/download. The data and hash are not parsed here; callers take
 * them from jsonResponseData.
 */
package com.galvivo.protocol.socialotherapi

import com.galvivo.core.Response

/**
 * The save data of the signed-in user (data, hash).
 */
class SaveDataDownload : SocialOtherApi("savedata/download") {
    class SaveDataDownloadResponse(coreResponse: Response) : SocialOtherApiResponse(coreResponse)

    lateinit var response: SaveDataDownloadResponse
        private set

    /**
     * The response is readable only after this call, since it is lateinit.
     */
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SaveDataDownloadResponse(coreResponse)
    }
}
