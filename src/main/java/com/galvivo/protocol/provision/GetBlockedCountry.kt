/*
 * Provision call that posts JSON to the getBlockedCountry endpoint. The base toResponse runs
 * first, and then the reply is kept as a GetBlockedCountryResponse.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

internal class GetBlockedCountry : Provision() {

    /**
     * The getter reads contentJSONObject again on each access, so nothing is cached. It is null
     * unless isSuccess holds and data.maintenance is an array.
     */
    internal class GetBlockedCountryResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
        /** The maintenance notices (`data.maintenance`) to show before the game goes on. */
        val maintenanceInfoJSONArray: JSONArray?
            get() = if (isSuccess) contentJSONObject.optJSONObject("data")?.optJSONArray("maintenance") else null
    }

    lateinit var response: GetBlockedCountryResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.getBlockedCountry
        coreRequest.contentType = Request.ContentType.JSON
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetBlockedCountryResponse(coreResponse)
    }
}
