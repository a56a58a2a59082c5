/*
 * Turns the reply to the get_notice request into GetNoticeResponse, copying the notice fields from
 * the content JSON only when the result succeeded. Otherwise every field keeps its default.
 * toResponse runs the base class first and only then sets [response], which cannot be read before
 * that.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.Response
import org.json.JSONArray

/**
 * The maintenance notice of the app, shown when notice_show is 1; notice_action: 1 open the url, 2
 * exit, 3 done.
 */
class GetNotice : ActiveUser("get_notice") {
    class GetNoticeResponse(coreResponse: Response) : ActiveUserResponse(coreResponse) {
        var notice_show: Int = 0
        var notice_action: Int = 0
        var notice_type: Int = 0
        var notice_title: String = ""
        var notice_message: String = ""
        var notice_button: String = ""
        var notice_url: String = ""
        /**
         * Read with optInt, so a missing or non-numeric value gives 0, the same as the default on
         * failure.
         */
        var remaining_time: Int = 0
        /**
         * Null on failure, or when button_list is absent or not an array. Otherwise the array is
         * kept as sent.
         */
        var button_list: JSONArray? = null

        init {
            if (result.isSuccess) {
                val json = contentJSONObject
                notice_show = json.optInt("notice_show")
                notice_action = json.optInt("notice_action")
                notice_type = json.optInt("notice_type")
                notice_title = json.optString("notice_title")
                notice_message = json.optString("notice_message")
                notice_button = json.optString("notice_button")
                notice_url = json.optString("notice_url")
                remaining_time = json.optInt("remaining_time")
                button_list = json.optJSONArray("button_list")
            }
        }
    }

    lateinit var response: GetNoticeResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetNoticeResponse(coreResponse)
    }
}
