/*
 * Fetches the agreements to show. toCoreRequest posts JSON to the URL that url() returns, and
 * toResponse lets the base handle the reply before the data object is read into
 * GetAgreementResponse.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

internal open class GetAgreement : Provision() {

    /**
     * `data` of the answer: the terms review page (`review_url`), the country the terms are for
     * (`hive_country`), the agreements to show (`agreement`) and the maintenance notices (`maintenance`).
     */
    internal open class GetAgreementResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
        var reviewUrl: String = ""
        var hiveCountry: String = ""
        var agreementJsonArray: JSONArray? = null
        var maintenanceInfoJSONArray: JSONArray? = null

        init {
            // When the reply failed or data isn't an object, reviewUrl and hiveCountry stay empty
            // and both arrays stay null.
            if (isSuccess) {
                contentJSONObject.optJSONObject("data")?.let {
                    reviewUrl = it.optString("review_url")
                    hiveCountry = it.optString("hive_country")
                    agreementJsonArray = it.optJSONArray("agreement")
                    maintenanceInfoJSONArray = it.optJSONArray("maintenance")
                }
            }
        }
    }

    lateinit var response: GetAgreementResponse
        private set

    /**
     * url() is open so that a subclass can point the same request and reply handling at another
     * endpoint.
     */
    internal open fun url() = UrlManager.Provision.getAgreement

    override fun toCoreRequest(): Request {
        coreRequest.url = url()
        coreRequest.contentType = Request.ContentType.JSON
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetAgreementResponse(coreResponse)
    }
}
