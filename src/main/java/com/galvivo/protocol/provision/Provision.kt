/*
 * Wraps a provision call's JSON body in a signed, AES-128 encrypted payload and undoes that on the
 * reply. Both directions get the key from a timestamp. The key is the SHA-256 of the timestamp
 * string in hex, cut to its first 16 characters and taken as bytes. The SIGNATURE header carries
 * the SHA-256 hex of the plaintext, and on the reply the decrypted bytes must match it, otherwise
 * the result is DecryptionFailed. Subclasses add the URL and fields and read their content once
 * ProvisionResponse's init has set resultCode.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.Crypto
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.Result
import com.galvivo.core.StringUtil
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

internal open class Provision : ProtocolRequest() {

    internal open class ProvisionResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {

        /**
         * Stays -1 unless a verified reply carries result_code; isSuccess depends on this code
         * alone.
         */
        var resultCode: Int = -1
        var resultMsg: String = ""

        override val isSuccess: Boolean
            get() = resultCode == 0

        init {
            if(coreResponse.isSuccess) {
                try {
                    // Reads the upper-case header first, and a blank or missing value falls back
                    // to the lower-case name.
                    val timestamp : String? = (coreResponse.header["TIMESTAMP"] as? String)?.ifBlank { null }
                        ?: coreResponse.header["timestamp"] as? String
                    val signature = (coreResponse.header["SIGNATURE"] as? String)?.ifBlank { null }
                        ?: coreResponse.header["signature"] as? String
                    // 16 hex characters become 16 ASCII bytes, a 128-bit key. A missing timestamp
                    // leaves the key null.
                    val encryptionKey = Crypto.sha256(timestamp?.toByteArray())?.let { StringUtil.toHexString(it) }?.substring(0, 16)?.toByteArray()
                    val data = Crypto.decrypt(Crypto.CryptoType.AES128, encryptionKey, content?.let { StringUtil.toBase64Decode(it) })
                    var success = false
                    // A plain string comparison, so the case of the hex digits must match exactly.
                    if (data != null && signature == Crypto.sha256(data)?.let { StringUtil.toHexString(it) }) {
                        contentString = String(data)
                        success = true
                    }

                    if (!success) {
                        contentString = ""
                        result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                    }

                    if (result.isSuccess) {
                        // getInt throws when result_code is missing; the catch then sets
                        // resultCode to -1.
                        resultCode = contentJSONObject.getInt("result_code")
                        resultMsg = contentJSONObject.optString("result_msg")
                    }
                }
                catch(e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }

        /**
         * Not case-sensitive: "1", "Y", "t" and "TRUE" give true, while null, "", "0", "n" and
         * anything else give false.
         */
        open fun convertProvisionFlagResponse(data: String?): Boolean {
            var ret = false
            if (data != null) {
                when(data.lowercase()) {
                    "1", "y", "t", "true" -> ret = true
                    else -> ret = false
                }
            }

            return ret
        }
    }



    override fun toCoreRequest(): Request {
        // putCI adds fields before serializing. The signature is computed over this plaintext, so
        // the body must be final at this point.
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()

        // Seconds since the epoch. The same string goes into the TIMESTAMP header and is the
        // source of the key.
        val timestamp = (System.currentTimeMillis()/1000).toString()
        coreRequest.header["TIMESTAMP"] = timestamp
        Crypto.sha256(coreRequest.body)?.let { StringUtil.toHexString(it) }?.let {
            coreRequest.header["SIGNATURE"] = it
        }
        // Tells the server that the body is encrypted.
        coreRequest.header["ISCRYPT"] = "1"

        // Encrypted body. use AES-128
        Crypto.sha256(timestamp.toByteArray())?.let { StringUtil.toHexString(it) }?.substring(0, 16)?.toByteArray().let { aesKey->
            val encryptedData = Crypto.encrypt(Crypto.CryptoType.AES128, aesKey, coreRequest.body)
            val base64EncodedData = encryptedData?.let { StringUtil.toBase64Encode(it) }
            // The body is replaced by the Base64 text of the ciphertext only when encryption
            // produced output.
            if (base64EncodedData != null) {
                coreRequest.body = base64EncodedData
            }
        }

        return super.toCoreRequest()
    }

    /**
     * Left empty; each subclass builds its own response object.
     */
    override fun toResponse(coreResponse: Response) {
    }
}
