/*
 * Turns the reply to the get_agreement request into GetAgreementResponse. toResponse lets the base
 * class handle the core response first, then builds the response. Its init copies the agreement
 * fields only when the result succeeded. On failure or for an absent key, each field keeps its
 * default of 0, blank or false, so the result has to be checked to tell a real value from a
 * default.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.Response

/**
 * Whether the terms must be shown on this device, their version and pages; typeTerms tells the
 * terms (true) from the SMS consent (false).
 */
class GetAgreement : ActiveUser("get_agreement") {
    class GetAgreementResponse(coreResponse: Response) : ActiveUserResponse(coreResponse) {
        /**
         * agreement_show and agreement_ex_show come from optInt, so a missing or non-numeric value
         * reads as 0.
         */
        var agreement_show: Int = 0
        var agreement_version: Int = 0
        var agreement_url: String = ""
        var agreement_ex_show: Int = 0
        var agreement_ex_url: String = ""
        var agreement_scheme: String = ""
        var agreement_review_url: String = ""
        var typeTerms: Boolean = false
        var hive_country: String = ""

        init {
            if (result.isSuccess) {
                val json = contentJSONObject
                agreement_show = json.optInt("agreement_show")
                agreement_version = json.optInt("agreement_version")
                agreement_url = json.optString("agreement_url")
                agreement_ex_show = json.optInt("agreement_ex_show")
                agreement_ex_url = json.optString("agreement_ex_url")
                agreement_scheme = json.optString("agreement_scheme")
                agreement_review_url = json.optString("agreement_review_url")
                typeTerms = json.optBoolean("type_terms")
                hive_country = json.optString("hive_country")
            }
        }
    }

    lateinit var response: GetAgreementResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // response is lateinit, so reading it before this assignment throws.
        response = GetAgreementResponse(coreResponse)
    }
}
