/*
 * Posts to the connect URL. toResponse builds ConnectResponse, whose data is null unless the
 * reply's data was a JSON object.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class Connect : AuthV4() {

    class ConnectResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        val data: JSONObject?
            get() = dataJSONObject
    }

    lateinit var response: ConnectResponse
        private set

    override fun url() = UrlManager.AuthV4.connect

    override fun toResponse(coreResponse: Response) {
        response = ConnectResponse(coreResponse)
    }
}
