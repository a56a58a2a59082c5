/*
 * Chains the guest-auth response into a guest login for the wrapped listener. The public_key and
 * signature from the response, plus the guest uid from the auth parameters, fill a GuestLoginParam
 * that is sent with the verifier. The wrapped listener then receives that login's result. Missing
 * keys or any exception report the guest-auth network error with null data.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

class GuestAuthListener constructor(
    private val guestAuthParam: SocialHive.GuestAuthParam,
    private val verifier: String,
    private val listener: SocialHive.AsyncRequestListener) : SocialHive.AsyncRequestListener {
    override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
        // A null response reports the guest-auth error, so the caller is always notified.
        if (responseJsonData == null) {
            listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestAuth, ""), null)
            return
        }
        responseJsonData?.let {
            if(!it.has("public_key") || !it.has("signature")) {
                listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestAuth, ""), null)
                return
            }

            val guestParam = SocialHive.GuestLoginParam()
            try {
                guestParam.publicKey = it.getString("public_key")
                guestParam.signature = it.getString("signature")
                guestParam.guestUid = guestAuthParam.guestUid
                // The wrapped listener, not this one, is passed on, so the login result goes
                // straight to the caller.
                SocialHiveImpl.requestGuestLogin(guestParam, verifier, listener)
            }
            catch (e: Exception) {
                e.printStackTrace()
                listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestAuth, ""), null)
            }
        }
    }

}
