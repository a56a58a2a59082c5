/*
 * Callback for the agreement fetch that hands its result to a suspended coroutine: it sends the
 * SDK-begin funnel log, saves a non-blank review URL into Property, and resumes the continuation
 * with the response.
 */
package com.galvivo.auth

import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.Property
import com.galvivo.protocol.activeuser.GetAgreement

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class RequestGetAgreementCallback(private val cont: CancellableContinuation<GetAgreement.GetAgreementResponse>) : (GetAgreement) -> Unit {
    override fun invoke(getAgreement: GetAgreement) {
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SDK_BEGIN)
        // A blank URL leaves any review URL stored earlier unchanged.
        if(getAgreement.response.agreement_review_url.isNotBlank()) {
            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_REVIEW_URL, getAgreement.response.agreement_review_url)
            Property.INSTANCE.writeProperties()
        }
        cont.resume(getAgreement.response)
    }
}
