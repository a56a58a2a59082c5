/*
 * Posts to the getIdpUid URL. Here data is an array, null unless the reply's data was a JSON
 * array.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

class GetIdpUid : AuthV4() {

    class GetIdpUidResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        val data: JSONArray?
            get() = dataJSONArray
    }

    lateinit var response: GetIdpUidResponse
        private set

    override fun url() = UrlManager.AuthV4.getIdpUid

    override fun toResponse(coreResponse: Response) {
        response = GetIdpUidResponse(coreResponse)
    }
}
