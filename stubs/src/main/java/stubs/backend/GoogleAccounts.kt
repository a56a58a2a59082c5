// Stand-in for Google's sign-in service (not rebuilt): the ID tokens and Play Games server auth codes it issues, and their checks.
package stubs.backend

import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * One per process, as the device's Play services and the game's server both reach Google: a token
 * proves its Google account id by this service's HMAC; an auth code is good for one exchange.
 */
object GoogleAccounts {
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val codes = ConcurrentHashMap<String, String>()

    /** An ID token for the Google account (or Play Games player) [id], as the account chooser hands it to the app: a JWT whose `sub` is [id], signed by this service. */
    fun idToken(id: String): String {
        val body = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".toByteArray()) + "." + b64(jsonOf("sub" to id).toString().toByteArray())
        return body + "." + b64(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(body.toByteArray()))
    }

    /** Whether [token] was issued for [id]. */
    fun verify(token: String, id: String): Boolean = id.isNotBlank() && token == idToken(id)

    /** A server auth code for the Play Games player [playerId]. */
    fun authCode(playerId: String): String = UUID.randomUUID().toString().also { codes[it] = playerId }

    /** The player of [code], which is used up; null for an unknown or used code. */
    fun exchange(code: String): String? = codes.remove(code)

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
