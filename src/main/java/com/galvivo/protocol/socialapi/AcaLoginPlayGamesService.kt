package com.galvivo.protocol.socialapi

import com.galvivo.core.Response

/**
 * Sets whether the Play Games sign-in runs automatically for the user (the web page gives the
 * fields).
 */
class AcaLoginPlayGamesService : SocialApi("aca_login_play_games_service") {
    class AcaLoginPlayGamesServiceResponse(coreResponse: Response) : SocialApiResponse(coreResponse)

    lateinit var response: AcaLoginPlayGamesServiceResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AcaLoginPlayGamesServiceResponse(coreResponse)
    }
}
