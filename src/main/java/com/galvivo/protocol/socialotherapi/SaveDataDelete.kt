/*
 * Posts the JSON body to savedata/delete on the other API. Only error_code and error_msg are read,
 * and success needs error_code 0.
 */
package com.galvivo.protocol.socialotherapi

import com.galvivo.core.Response

/**
 * Deletes the save data of the signed-in user.
 */
class SaveDataDelete : SocialOtherApi("savedata/delete") {
    class SaveDataDeleteResponse(coreResponse: Response) : SocialOtherApiResponse(coreResponse)

    lateinit var response: SaveDataDeleteResponse
        private set

    /**
     * Reading response before this call throws, as it is lateinit.
     */
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SaveDataDeleteResponse(coreResponse)
    }
}
