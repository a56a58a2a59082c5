/*
 * Posts to the idp URL. The response's data is an array, null unless the reply's data was a JSON
 * array.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

class Idp : AuthV4() {

    class IdpResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        val data: JSONArray?
            get() = dataJSONArray
    }

    lateinit var response: IdpResponse
        private set

    override fun url() = UrlManager.AuthV4.idp

    override fun toResponse(coreResponse: Response) {
        response = IdpResponse(coreResponse)
    }
}
