/*
 * Wraps core crypto calls with string and Base64 handling: RSA encryption with a PEM public key,
 * hex digests, and AES128 whose cipher input is taken from a hash of the key. Every AES overload
 * converts its arguments and passes them to one of the two ByteArray versions. Those versions
 * catch exceptions and return null, and the String versions turn null into an empty string.
 */
package com.galvivo.base

import android.util.Base64
import com.galvivo.core.Crypto.CryptoType
import com.galvivo.core.Crypto.HashType
import com.galvivo.core.Logger
import com.galvivo.core.StringUtil
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

internal object Crypto {

    /**
     * Removes the PEM header and footer lines and all newlines, leaving only the Base64 body for
     * toRsaPublicKey.
     */
    fun getOnlyKey(key: String) = key
        .replace("-----BEGIN PUBLIC KEY-----".toRegex(), "")
        .replace("-----END PUBLIC KEY-----".toRegex(), "")
        .replace("\n", "")
        .trim()

    fun String.toRsaPublicKey(): PublicKey {
        // Flag 0 is Base64.DEFAULT. The decoded bytes must be an X.509 SubjectPublicKeyInfo
        // encoding, or generatePublic throws.
        val keyBytes = Base64.decode(getOnlyKey(this), 0)
        val keySpec = X509EncodedKeySpec(keyBytes)
        return KeyFactory.getInstance("RSA").generatePublic(keySpec)
    }

    // RSA/None/PKCS1Padding
    fun encryptRSA(data: String, key: String): String {
        val publicKey = key.toRsaPublicKey()
        val cipher = Cipher.getInstance("RSA/None/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        // With PKCS#1 v1.5 padding the plaintext can be at most the key size minus 11 bytes, for
        // example 245 bytes with a 2048-bit key. Longer input makes doFinal throw, and this method
        // does not catch it.
        val encryptedBytes = cipher.doFinal(data.toByteArray())
        return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
    }

    fun createHash(cryptoHashType: HashType, data: ByteArray): String {
        return com.galvivo.core.Crypto.createHash(cryptoHashType.value, data)?.let { StringUtil.toHexString(it) } ?: ""
    }

    fun encryptAES(cryptoHashType: HashType, cryptoKey: String, plainText: ByteArray, base64Flag: Int): ByteArray? {
        return encryptAES(cryptoHashType, cryptoKey.toByteArray(), plainText, base64Flag)
    }

    fun encryptAES(cryptoHashType: HashType, cryptoKey: String, plainText: String): String {
        // The CRLF flag here matches the CRLF decode in decryptAES, so strings from this method
        // can be passed back to the String decryptAES.
        return encryptAES(cryptoHashType, cryptoKey, plainText.toByteArray(Charsets.UTF_8), Base64.CRLF)?.let { String(it, Charsets.UTF_8) } ?: ""
    }

    fun decryptAES(cryptoHashType: HashType, cryptoKey: String, cipherText: ByteArray): ByteArray? {
        return decryptAES(cryptoHashType, cryptoKey.toByteArray(), cipherText)
    }

    fun decryptAES(cryptoHashType: HashType, cryptoKey: String, cipherText: String): String {
        return decryptAES(cryptoHashType, cryptoKey, cipherText.toByteArray(Charsets.UTF_8))?.let { String(it, Charsets.UTF_8) } ?: ""
    }

    fun encryptAES(cryptoHashType: HashType, cryptoKey: ByteArray, plainText: ByteArray, base64Flag: Int): ByteArray? {
        return try {
            val hash = createHash(cryptoHashType, cryptoKey)
            // The first 16 hex characters of the digest become 16 ASCII bytes, which is 128 bits
            // for AES128. An empty hash makes substring throw, and the catch turns that into null.
            val iv = hash.substring(0, 16)
            com.galvivo.core.Crypto.encrypt(CryptoType.AES128, iv.toByteArray(), plainText)?.let {
                StringUtil.toBase64Encode(it, base64Flag)
            }
        } catch (e: Exception) {
            Logger.e("[Crypto] encryptAES()\ne: ${e.message}")
            null
        }
    }

    fun decryptAES(cryptoHashType: HashType, cryptoKey: ByteArray, cipherText: ByteArray): ByteArray? {
        return try {
            val hash = createHash(cryptoHashType, cryptoKey)
            val iv = hash.substring(0, 16)
            com.galvivo.core.Crypto.decrypt(CryptoType.AES128, iv.toByteArray(), StringUtil.toBase64Decode(cipherText, Base64.CRLF))
        } catch (e: Exception) {
            Logger.e("[Crypto] decryptAES()\ne: ${e.message}")
            null
        }
    }
}
