/*
 * Decodes the first two dot-separated segments of a JWT, URL-safe Base64 then UTF-8, into header
 * and body JSON, and checks the body's exp claim against HiveTime.
 */
package com.galvivo.core

import android.util.Base64
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class Jwt @Throws(UnsupportedEncodingException::class, JSONException::class) constructor(jwtEncoded: String) {
    val header: JSONObject
    val body: JSONObject

    init {
        val parts = jwtEncoded.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        header = JSONObject(getJson(parts[0]))
        body = JSONObject(getJson(parts[1]))
    }

    @Throws(JSONException::class)
    fun isExpire(margin: Int = 0): Boolean {
        // exp is in seconds and is scaled to milliseconds; with exp 1000 and margin 30, the token
        // counts as expired once HiveTime passes 970000.
        val exp = body.getLong("exp") * 1000L
        return (exp - HiveTime.hiveTimeTimestamp.time - margin * 1000L < 0).apply {
            if (this) Logger.coreLog("Jwt Expired.", Logger.LogType.Warning)
        }
    }

    private fun getJson(strEncoded: String): String {
        val decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE)
        return String(decodedBytes, charset("UTF-8"))
    }
}
