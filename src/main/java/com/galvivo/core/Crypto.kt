/*
 * Wraps MessageDigest and Cipher so that failures come back as null with a warning log instead of
 * exceptions, and builds PKCE verifiers and challenges. encrypt and decrypt share one AES path,
 * which checks the key length against the chosen CryptoType before building the cipher.
 */
package com.galvivo.core

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Hashes and AES for the core: AES/CBC/PKCS5Padding, with the key's first 16 bytes as the IV.
 * AES128 takes a 16-byte key, AES256 a 32-byte key.
 */
object Crypto {
    enum class CryptoType(val keySize: Int) { AES128(16), AES256(32) }

    enum class HashType(val value: String) { MD5("MD5"), SHA1("SHA-1"), SHA256("SHA-256") }

    /**
     * Null data returns null without logging; an unknown algorithm name throws in getInstance,
     * which is logged and turned into null.
     */
    fun createHash(algorithm: String, data: ByteArray?): ByteArray? = try {
        data?.let { MessageDigest.getInstance(algorithm).digest(it) }
    } catch (e: Exception) {
        Logger.coreLog("[Crypto] createHash($algorithm) $e", Logger.LogType.Warning)
        null
    }

    fun createHash(hashType: HashType, data: ByteArray?): ByteArray? = createHash(hashType.value, data)

    fun sha1(data: ByteArray?): ByteArray? = createHash(HashType.SHA1, data)

    fun sha256(data: ByteArray?): ByteArray? = createHash(HashType.SHA256, data)

    fun encrypt(type: CryptoType, key: ByteArray?, data: ByteArray?): ByteArray? = aes(Cipher.ENCRYPT_MODE, type, key, data)

    fun decrypt(type: CryptoType, key: ByteArray?, data: ByteArray?): ByteArray? = aes(Cipher.DECRYPT_MODE, type, key, data)

    private fun aes(mode: Int, type: CryptoType, key: ByteArray?, data: ByteArray?): ByteArray? {
        // A key of the wrong length returns null without logging; e.g. a 16-byte key with AES256,
        // which needs 32.
        if (key == null || data == null || key.size != type.keySize) return null
        return try {
            Cipher.getInstance("AES/CBC/PKCS5Padding").run {
                // copyOf(16) takes bytes 0–15 as the IV: the whole key for AES128, the first half
                // for AES256. Decryption with the same key rebuilds the same IV.
                init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(key.copyOf(16)))
                doFinal(data)
            }
        } catch (e: Exception) {
            Logger.coreLog("[Crypto] ${type.name} ${if (mode == Cipher.ENCRYPT_MODE) "encrypt" else "decrypt"} failed. $e", Logger.LogType.Warning)
            null
        }
    }

    /**
     * A PKCE code verifier (RFC 7636): 32 random bytes, Base64 URL-safe without padding.
     */
    fun generateCodeVerifier(): String = ByteArray(32).also { SecureRandom().nextBytes(it) }
        .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }

    /**
     * The S256 code challenge of [verifier].
     */
    fun generateCodeChallenge(verifier: String): String = Base64.encodeToString(
        sha256(verifier.toByteArray(Charsets.US_ASCII)), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
    )
}
