/*
 * Push call that fetches the Firebase options. The app id is put into jsonBody when the object is
 * built, and toCoreRequest serializes that body. FcmInfoResponse copies the four options from a
 * successful reply and flags whichever ones are blank.
 */
package com.galvivo.protocol.pushv4

import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * The Firebase options of the app's push project: `sender_id`, `api_key`, `project_id`,
 * `application_id`.
 */
internal class FcmInfo : PushV4({ UrlManager.PushV4.fcmInfo }) {

    init {
        // This runs at construction, so the app id is already in jsonBody before toCoreRequest
        // serializes it.
        jsonBody.put(HiveKeys.KEY_appid, Configuration.appId)
    }

    internal class FcmInfoResponse(coreResponse: Response) : PushV4Response(coreResponse) {
        var senderId: String = ""
        var apiKey: String = ""
        var projectId: String = ""
        var applicationId: String = ""

        init {
            if (isSuccess) {
                // The keys are read from the top level of the reply, not from a data object, and
                // each missing key gives an empty string.
                contentJSONObject.let {
                    senderId = it.optString("sender_id")
                    apiKey = it.optString("api_key")
                    projectId = it.optString("project_id")
                    applicationId = it.optString("application_id")
                }
            }
        }

        /** True when the server left out an option the Firebase app needs. */
        val isInvalidFcmInfo: Boolean
            get() = apiKey.isBlank() || projectId.isBlank() || applicationId.isBlank()

        /**
         * The sender id is checked separately here, because isInvalidFcmInfo leaves it out.
         */
        val isEmptySenderId: Boolean
            get() = senderId.isBlank()
    }

    lateinit var response: FcmInfoResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FcmInfoResponse(coreResponse)
    }
}
