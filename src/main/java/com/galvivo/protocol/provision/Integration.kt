/*
 * Provision integration call that posts JSON to the integration endpoint. After the base
 * toResponse runs, IntegrationResponse takes data from a successful reply. The setter on data
 * derives did, the mirror hosts and the maintenance notices from it, so those three fields always
 * match the latest data that was assigned.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

internal class Integration : Provision() {

    internal class IntegrationResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
        /**
         * `data` of the answer: the device id (`did`), the mirror hosts (`mirror`) and the maintenance
         * notices (`maintenance`). Offline mode sets it from the copy kept of the last answer.
         */
        var data: JSONObject? = null
            set(value) {
                // Assigning null clears all three fields, and did becomes an empty string.
                field = value
                did = value?.optString("did").orEmpty()
                mirrorDomainJSONObject = value?.optJSONObject("mirror")
                maintenanceInfoJSONArray = value?.optJSONArray("maintenance")
            }
        val dataJSONObject: JSONObject?
            get() = data

        var did: String = ""
            private set
        var mirrorDomainJSONObject: JSONObject? = null
            private set
        var maintenanceInfoJSONArray: JSONArray? = null
            private set

        init {
            // On a failed reply data stays null and the derived fields keep their defaults until
            // data is assigned from outside.
            if (isSuccess) data = contentJSONObject.optJSONObject("data")
        }
    }

    lateinit var response: IntegrationResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.integration
        coreRequest.contentType = Request.ContentType.JSON
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = IntegrationResponse(coreResponse)
    }
}
