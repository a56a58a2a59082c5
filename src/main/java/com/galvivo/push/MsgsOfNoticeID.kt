package com.galvivo.push

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The messages of bucketed pushes, kept per notice ID so that a notification shows the latest
 * ones of its notice as lines; cleared once the user opens a push.
 */
internal object MsgsOfNoticeID {
    private const val PREFERENCES = "hive_push_msgs_of_notice_id"
    private const val KEY_MSGS = "msgs"

    /**
     * Adds [msg] to the messages of [noticeID] and returns them, oldest first, at most [limit]
     * (the oldest are dropped).
     */
    @Synchronized
    fun addMsg(context: Context, noticeID: Int, msg: String, limit: Int): List<String> {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val all = runCatching { JSONObject(preferences.getString(KEY_MSGS, null) ?: "{}") }.getOrDefault(JSONObject())
        val old = all.optJSONArray(noticeID.toString()) ?: JSONArray()
        val msgs = ((0 until old.length()).map { old.optString(it) } + msg).takeLast(limit.coerceAtLeast(1))
        all.put(noticeID.toString(), JSONArray(msgs))
        preferences.edit().putString(KEY_MSGS, all.toString()).apply()
        return msgs
    }

    @Synchronized
    fun clearAllMsgs(context: Context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove(KEY_MSGS).apply()
    }
}
