// Stand-in for Google's sign-in service (not rebuilt): the ID tokens and Play Games server auth codes it issues, and their checks.
package stubs.backend

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * One per process, as the device's Play services and the game's server both reach Google: a token
 * proves its Google account id by this service's HMAC; an auth code is good for one exchange.
 */
object GoogleAccounts {
    private val jwt = Hs256Jwt()
    private val codes = ConcurrentHashMap<String, String>()

    /** An ID token for the Google account (or Play Games player) [id], as the account chooser hands it to the app: a JWT whose `sub` is [id], signed by this service. */
    fun idToken(id: String): String = jwt.sign(jsonOf("sub" to id))

    /** Whether [token] was issued for [id]. */
    fun verify(token: String, id: String): Boolean = id.isNotBlank() && jwt.claims(token)?.optString("sub") == id

    /** A server auth code for the Play Games player [playerId]. */
    fun authCode(playerId: String): String = UUID.randomUUID().toString().also { codes[it] = playerId }

    /** The player of [code], which is used up; null for an unknown or used code. */
    fun exchange(code: String): String? = codes.remove(code)
}
