/*
 * Posts to the customAuthConnect URL and parses the reply. data is null unless the reply's data
 * was an object. The two id getters never return null: a missing object or key gives a blank
 * string.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class CustomAuthConnect : AuthV4() {

    class CustomAuthConnectResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        val data: JSONObject?
            get() = dataJSONObject

        /** The linked custom provider: `data.idp_user_id` and `data.idp_id`. */
        val idpUserId: String
            get() = dataJSONObject?.optString("idp_user_id").orEmpty()
        /**
         * orEmpty turns a null from the missing data object into a blank string.
         */
        val idpId: String
            get() = dataJSONObject?.optString("idp_id").orEmpty()
    }

    lateinit var response: CustomAuthConnectResponse
        private set

    override fun url() = UrlManager.AuthV4.customAuthConnect

    override fun toResponse(coreResponse: Response) {
        response = CustomAuthConnectResponse(coreResponse)
    }
}
