/*
 * Builds an encrypted login request and parses its encrypted reply. toCoreRequest serializes
 * jsonBody and sets a seconds-based Timestamp header. It also sets a Hash header holding the hex
 * SHA-1 of the plain body, then replaces the body with Base64 of AES-128 ciphertext keyed from
 * that timestamp. LoginCenterResponse reverses the steps: it rebuilds the key from the reply's
 * Timestamp header, decrypts the content, checks its SHA-1 against Hash, and only then reads errno
 * and error, plus the block details when errno is 2000.
 */
package com.galvivo.protocol.logincenter

import com.galvivo.core.Crypto
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.Result
import com.galvivo.core.StringUtil
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

/**
 * The init block runs once per instance, so these five entries are in jsonBody before any subclass
 * adds fields or toCoreRequest serializes it.
 */
open class LoginCenter : ProtocolRequest() {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_timezone)
    }

    /**
     * Hash is computed over the plain JSON bytes before encryption replaces the body, so the
     * receiver can check it after decrypting; if hashing or hex conversion yields null, the header
     * is left out.
     */
    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()
        // Whole seconds, e.g. 12345678 ms becomes "12345"; this same string is sent and hashed
        // into the key, so the other side can rebuild the key from the header.
        val timsStamp = "${System.currentTimeMillis() / 1000}"
        coreRequest.header.put("Timestamp", timsStamp)
        Crypto.sha1(coreRequest.body)?.let {
            StringUtil.toHexString(it)?.let { it2 ->
                coreRequest.header.put("Hash", it2)
            }
        }
        // AES key: first 16 hex chars of SHA-1 over the timestamp
        val aesKey = Crypto.sha1(timsStamp.toByteArray())?.let { StringUtil.toHexString(it) }?.substring(0, 16)?.toByteArray()
        // If encryption or Base64 encoding returns null, the body keeps the plain JSON set above.
        Crypto.encrypt(Crypto.CryptoType.AES128, aesKey, coreRequest.body)?.let {
            StringUtil.toBase64Encode(it)?.let { it2 ->
                coreRequest.body = it2
            }
        }
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
    }

    open class LoginCenterResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var errno = -1
        var error = ""

        var block_title = ""
        var block_message = ""
        var block_html_message = ""
        var block_button = ""
        var block_action = -1
        var block_customerButton = ""
        var block_customerLink = ""

        init {
            try {
                if (coreResponse.isSuccess) {
                    // The capitalized header name is tried first, and the lowercase one is used
                    // when it is missing or blank.
                    val timeStamp = coreResponse.header["Timestamp"]?.takeIf { it.isNotBlank() } ?: coreResponse.header["timestamp"]
                    val hash = coreResponse.header["Hash"]?.takeIf { it.isNotBlank() } ?: coreResponse.header["hash"]
                    val aesKey = Crypto.sha1(timeStamp?.toByteArray())?.let { StringUtil.toHexString(it) }?.substring(0, 16)?.toByteArray()
                    val cryptData = Crypto.decrypt(Crypto.CryptoType.AES128, aesKey, content?.let { StringUtil.toBase64Decode(it) })

                    // The decrypted bytes are accepted only if their hex SHA-1 equals the Hash
                    // header exactly; the string comparison is case-sensitive, and a null hash
                    // never matches.
                    if (cryptData != null && hash == Crypto.sha1(cryptData)?.let { StringUtil.toHexString(it) }) {
                        contentString = String(cryptData)
                    } else {
                        contentString = ""
                        result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                    }

                    if (result.isSuccess) {
                        // getInt throws when errno is absent or not a number, which sends control
                        // to the catch below.
                        errno = contentJSONObject.getInt("errno")
                        error = contentJSONObject.optString("error")

                        if (errno == 2000) {
                            val jsonObj = contentJSONObject.optJSONObject("block")
                            if (jsonObj != null) {
                                block_title = jsonObj.optString("title")
                                block_message = jsonObj.optString("message")
                                block_html_message = jsonObj.optString("html_message")
                                block_button = jsonObj.optString("button")
                                // action, customerButton and customerLink use get*, so if one is
                                // missing the catch runs, while block fields read before it keep
                                // their values.
                                block_action = jsonObj.getInt("action")
                                block_customerButton = jsonObj.getString("customerButton")
                                block_customerLink = jsonObj.getString("customerLink")
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.protocolLog("$e", Logger.LogType.Warning)
                // Resetting errno keeps isSuccess false after any exception, even when errno had
                // already been parsed.
                errno = -1
                error = "[Exception] $e"
            }
        }

        /**
         * Only errno 0 or 2300 counts as success, so a block reply (2000) does not.
         */
        override val isSuccess: Boolean
            get() = errno == 0 || errno == 2300
    }
}
