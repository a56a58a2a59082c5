package com.galvivo.protocol.socialapi

import android.util.Base64
import com.galvivo.base.Crypto
import com.galvivo.core.Crypto.HashType
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse
import com.galvivo.protocol.UrlManager
import org.json.JSONObject
import java.security.SecureRandom

/**
 * The social APIs: a JSON body posted to `<socialapi>/<path>`; the reply is JSON with `error_code`
 * (0 = success) and `error_msg` beside the API's own fields.
 *
 * [requestType] 1 seals the body for the holder of [publicKey] (the key a guest/key reply gave):
 * `{"key": RSA(k), "data": AES(k, body)}` with a fresh random k. [requestType] 2 posts to
 * [subPath] as given; otherwise a non-empty [subPath] is appended to the path.
 */
open class SocialApi(private val path: String) : ProtocolRequest() {
    var requestType: Int = 0
    var subPath: String = ""
    var publicKey: String = ""

    open class SocialApiResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var errorCode = -1
        var errorMsg = ""
        /** The reply's JSON, which the guest flows pass on to their listeners. */
        var jsonResponseData: JSONObject = JSONObject()

        init {
            if (result.isSuccess) {
                try {
                    jsonResponseData = contentJSONObject
                    errorCode = jsonResponseData.getInt("error_code")
                    errorMsg = jsonResponseData.optString("error_msg")
                } catch (e: Exception) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }
            }
        }

        override val isSuccess: Boolean
            get() = result.isSuccess && errorCode == 0
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.getUrl(urlPath(path, requestType, subPath))
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.body = jsonBody.toString().toByteArray()
        if (requestType == 1 && publicKey.isNotBlank()) {
            try {
                val key = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
                val data = Crypto.encryptAES(HashType.MD5, key, coreRequest.body, Base64.NO_WRAP) ?: throw IllegalStateException("AES failed")
                coreRequest.body = JSONObject()
                    .put("key", Crypto.encryptRSA(key, publicKey))
                    .put("data", String(data, Charsets.UTF_8))
                    .toString().toByteArray()
            } catch (e: Exception) {
                Logger.protocolLog("[SocialApi] seal failed: $e", Logger.LogType.Warning)
            }
        }
        return super.toCoreRequest()
    }

    companion object {
        internal fun urlPath(path: String, requestType: Int, subPath: String) = when {
            requestType == 2 -> subPath.trimStart('/')
            subPath.isNotEmpty() -> "$path/$subPath"
            else -> path
        }
    }
}
