/*
 * Login-center lookup from uid to vid. toCoreRequest points the shared core request at the getVid
 * URL as JSON and hands off to the base. toResponse lets the base read the answer first, then
 * builds the vid list.
 */
package com.galvivo.protocol.logincenter

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * The vid of each uid in the request's uid_list, in the same order ("0" for a uid without one).
 */
class GetVid : LoginCenter() {
    class GetVidResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {
        val vidList = ArrayList<String>()

        init {
            if (result.isSuccess) {
                val json = contentJSONObject
                // Copies entries by index, so vidList keeps the server's order; an absent vid_list
                // leaves it empty.
                json.optJSONArray("vid_list")?.let { for (i in 0 until it.length()) vidList.add(it.optString(i)) }
            }
        }
    }

    lateinit var response: GetVidResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.getVid()
        coreRequest.contentType = Request.ContentType.JSON
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetVidResponse(coreResponse)
    }
}
