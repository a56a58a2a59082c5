/*
 * Chains a guest-create response into a guest-generate request for the wrapped listener. The
 * response's public_key and signature fill a GuestGenerateParam, and the wrapped listener receives
 * the generate result directly. Missing keys, or an exception while reading or sending, report the
 * guest-create network error with null data; the incoming result code is not inspected.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

class GuestCreateListener constructor(private val listener: SocialHive.AsyncRequestListener) : SocialHive.AsyncRequestListener {
    override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
        // A null response is reported to the listener as a guest create error.
        if (responseJsonData == null) {
            listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestCreate, ""), null)
            return
        }
        responseJsonData?.let {
            if(!it.has("public_key") || !it.has("signature")) {
                listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestCreate, ""), null)
                return
            }

            val guestParam = SocialHive.GuestGenerateParam()
            try {
                guestParam.publicKey = it.getString("public_key")
                guestParam.signature = it.getString("signature")
                SocialHiveImpl.requestGuestGenerate(guestParam, listener)
            }
            catch (e: Exception) {
                e.printStackTrace()
                listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestCreate, ""), null)
            }
        }
    }
}
