/*
 * Push call that reads the stored agreement flags. After the base toResponse runs,
 * AgreementInfoResponse copies notice and night from the reply's agreement object.
 */
package com.galvivo.protocol.pushv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * The push agreement the server keeps for an identifier: `agreement{notice, night}`, 1 = agreed.
 */
internal class AgreementInfo : PushV4({ UrlManager.PushV4.agreementInfo }) {
    internal class AgreementInfoResponse(coreResponse: Response) : PushV4Response(coreResponse) {
        var agreementNotice: Int = 0
        var agreementNight: Int = 0

        init {
            if (isSuccess) {
                // Both flags stay 0 when the call failed or agreement is absent. For example,
                // {"agreement":{"notice":1}} gives notice 1 and night 0.
                contentJSONObject.optJSONObject("agreement")?.let {
                    agreementNotice = it.optInt("notice")
                    agreementNight = it.optInt("night")
                }
            }
        }
    }

    lateinit var response: AgreementInfoResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AgreementInfoResponse(coreResponse)
    }
}
