/*
 * Login-center lookup from vid to uid. toCoreRequest points the shared core request at the getUid
 * URL as JSON and hands off to the base. toResponse lets the base read the answer first, then
 * builds the uid list.
 */
package com.galvivo.protocol.logincenter

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * The uid of each vid in the request's vid_list, in the same order ("0" for a vid without one).
 */
class GetUid : LoginCenter() {
    class GetUidResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {
        val uidList = ArrayList<String>()

        init {
            // On a failed call the list stays empty, and it also stays empty when uid_list is
            // missing.
            if (result.isSuccess) {
                val json = contentJSONObject
                json.optJSONArray("uid_list")?.let { for (i in 0 until it.length()) uidList.add(it.optString(i)) }
            }
        }
    }

    lateinit var response: GetUidResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.getUid()
        coreRequest.contentType = Request.ContentType.JSON
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetUidResponse(coreResponse)
    }
}
