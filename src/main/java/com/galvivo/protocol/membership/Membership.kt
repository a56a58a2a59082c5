/*
 * Same encrypt-and-verify scheme as the login request, but with SHA-256, the uppercase headers
 * TIMESTAMP and SIGNATURE, and an extra ISCRYPT header set to "1". No default keys are added to
 * jsonBody. The reply's result_code and result_msg are read only after decryption and signature
 * checks pass.
 */
package com.galvivo.protocol.membership

import com.galvivo.core.Crypto
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.Result
import com.galvivo.core.StringUtil
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

open class Membership : ProtocolRequest() {
    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()
        val timsStamp = "${System.currentTimeMillis() / 1000}"
        coreRequest.header.put("TIMESTAMP", timsStamp)
        // SIGNATURE covers the plaintext body before it is encrypted, and it is omitted if hashing
        // or hex conversion yields null.
        Crypto.sha256(coreRequest.body)?.let {
            StringUtil.toHexString(it)?.let { it2 ->
                coreRequest.header.put("SIGNATURE", it2)
            }
        }
        coreRequest.header.put("ISCRYPT", "1")
        // AES key: first 16 hex chars of SHA-256 over the timestamp
        val aesKey = Crypto.sha256(timsStamp.toByteArray())?.let { StringUtil.toHexString(it) }?.substring(0, 16)?.toByteArray()
        // A null from encryption or Base64 encoding leaves the plain JSON body in place.
        Crypto.encrypt(Crypto.CryptoType.AES128, aesKey, coreRequest.body)?.let {
            StringUtil.toBase64Encode(it)?.let { it2 ->
                coreRequest.body = it2
            }
        }
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse:Response) {
    }

    open class MembershipResponse(coreResponse:Response) : ProtocolResponse(coreResponse) {
        var resultCode = -1
        var resultMsg = ""
        init {
            try {
                if (coreResponse.isSuccess) {
                    // Each header is looked up in uppercase first, falling back to lowercase when
                    // it is missing or blank.
                    val timeStamp = coreResponse.header["TIMESTAMP"]?.takeIf { it.isNotBlank() } ?: coreResponse.header["timestamp"]
                    val signature = coreResponse.header["SIGNATURE"]?.takeIf { it.isNotBlank() } ?: coreResponse.header["signature"]
                    // This mirrors the request side, so decryption works only if the reply's
                    // timestamp is the one its sender hashed.
                    val aesKey = Crypto.sha256(timeStamp?.toByteArray())?.let { StringUtil.toHexString(it) }?.substring(0, 16)?.toByteArray()
                    val cryptData = Crypto.decrypt(Crypto.CryptoType.AES128, aesKey, content?.let { StringUtil.toBase64Decode(it) })

                    // The decrypted bytes must hash to exactly the SIGNATURE string; any mismatch,
                    // null signature or failed decryption marks the result DecryptionFailed.
                    if (cryptData != null && signature == Crypto.sha256(cryptData)?.let { StringUtil.toHexString(it) }) {
                        contentString = String(cryptData)
                    } else {
                        contentString = ""
                        result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                    }

                    if (result.isSuccess) {
                        // getInt throws when result_code is missing, and the catch then resets
                        // resultCode to -1.
                        resultCode = contentJSONObject.getInt("result_code")
                        resultMsg = contentJSONObject.optString("result_msg")
                    }
                }
            } catch (e:Exception) {
                Logger.protocolLog("$e", Logger.LogType.Warning)
                resultCode = -1
                resultMsg = "[Exception] $e"
            }
        }
        /**
         * Success requires result_code 0, so the -1 default covers transport failures, decryption
         * failures and exceptions alike.
         */
        override val isSuccess: Boolean
            get() = resultCode == 0
    }
}
