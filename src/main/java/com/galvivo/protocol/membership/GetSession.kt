package com.galvivo.protocol.membership

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * Exchanges the player's token for the membership sessions of the player's Hive account. The
 * answer (in the membership envelope) is `{result_code, result_msg, data: {hive_session,
 * member_session}}`.
 */
class GetSession : Membership() {
    lateinit var response: GetSessionResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Membership.getSession
        coreRequest.method = Request.MethodType.POST
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetSessionResponse(coreResponse)
    }

    class GetSessionResponse(coreResponse: Response) : MembershipResponse(coreResponse) {
        /** Blank when the call failed. */
        val hiveSession: String = contentJSONObject.optJSONObject("data")?.optString("hive_session").orEmpty()
        val memberSession: String = contentJSONObject.optJSONObject("data")?.optString("member_session").orEmpty()
    }
}
