/*
 * Posts to the getPolicy URL and reads a policy flag, a page url and an idp_user_id from the
 * reply's data object. The strings come back blank when it is missing.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class GetPolicy : AuthV4() {

    class GetPolicyResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /** Whether the policy applies to the player, and its page. */
        val isPolicy: Boolean
            get() = dataJSONObject?.optString("is_policy").let { it == "1" || it.equals("true", true) || it.equals("Y", true) }
        val url: String
            get() = dataJSONObject?.optString("url").orEmpty()
        val idpUserId: String
            get() = dataJSONObject?.optString("idp_user_id").orEmpty()
    }

    lateinit var response: GetPolicyResponse
        private set

    override fun url() = UrlManager.AuthV4.getPolicy

    override fun toResponse(coreResponse: Response) {
        response = GetPolicyResponse(coreResponse)
    }
}
