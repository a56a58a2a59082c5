package stubs.backend

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The envelope of the provision, login-center and membership requests and their answers: headers
 * `TIMESTAMP` (unix seconds) and `SIGNATURE` (hex SHA-256 of the plain body); the body is Base64 of the
 * plain body encrypted with AES-128/CBC/PKCS5Padding, key and IV = the first 16 characters of the hex
 * SHA-256 of the TIMESTAMP string.
 */
object Envelope {
    class Invalid(message: String) : Exception(message)

    fun sha256Hex(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    private fun cipher(mode: Int, timestamp: String): Cipher {
        val key = sha256Hex(timestamp.toByteArray(Charsets.US_ASCII)).substring(0, 16).toByteArray(Charsets.US_ASCII)
        return Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(key)) }
    }

    /** The plain body of an enveloped request; throws [Invalid] when it does not decrypt or match its signature. */
    fun open(timestamp: String?, signature: String?, body: ByteArray): String {
        if (timestamp.isNullOrBlank() || signature.isNullOrBlank()) throw Invalid("TIMESTAMP and SIGNATURE headers are required")
        val plain = try {
            cipher(Cipher.DECRYPT_MODE, timestamp).doFinal(Base64.getMimeDecoder().decode(body))
        } catch (e: Exception) {
            throw Invalid("body does not decrypt: $e")
        }
        if (!sha256Hex(plain).equals(signature, ignoreCase = true)) throw Invalid("SIGNATURE does not match the body")
        return String(plain, Charsets.UTF_8)
    }

    /** (TIMESTAMP, SIGNATURE, Base64 body) for a plain [body]. */
    fun seal(body: ByteArray): Triple<String, String, ByteArray> {
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val encrypted = cipher(Cipher.ENCRYPT_MODE, timestamp).doFinal(body)
        return Triple(timestamp, sha256Hex(body), Base64.getEncoder().encode(encrypted))
    }
}
