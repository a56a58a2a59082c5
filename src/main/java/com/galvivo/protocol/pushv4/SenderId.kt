/*
 * Push call that fetches the app's FCM sender ids. After the base toResponse runs,
 * SenderIdResponse turns the sender_ids array into a list of strings.
 */
package com.galvivo.protocol.pushv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import java.util.ArrayList

/**
 * The FCM sender ids of an app (`sender_ids`).
 */
internal class SenderId : PushV4({ UrlManager.PushV4.senderId }) {
    internal class SenderIdResponse(coreResponse: Response) : PushV4Response(coreResponse) {
        var senderIds: ArrayList<String>? = null

        init {
            if (isSuccess) {
                // Blank entries are dropped, so ["1", "", "2"] gives ["1", "2"]. The list is null
                // when the call failed or sender_ids is absent.
                senderIds = contentJSONObject.optJSONArray("sender_ids")?.let { array ->
                    ArrayList((0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() })
                }
            }
        }
    }

    lateinit var response: SenderIdResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SenderIdResponse(coreResponse)
    }
}
