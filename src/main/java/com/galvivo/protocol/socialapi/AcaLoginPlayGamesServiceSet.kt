package com.galvivo.protocol.socialapi

import com.galvivo.core.Response

/**
 * Links a Play Games player id to the user (the web page gives the fields).
 */
class AcaLoginPlayGamesServiceSet : SocialApi("aca_login_play_games_service_set") {
    class AcaLoginPlayGamesServiceSetResponse(coreResponse: Response) : SocialApiResponse(coreResponse)

    lateinit var response: AcaLoginPlayGamesServiceSetResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AcaLoginPlayGamesServiceSetResponse(coreResponse)
    }
}
