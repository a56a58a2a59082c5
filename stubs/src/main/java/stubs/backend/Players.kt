package stubs.backend

import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class Player(val playerId: Long, val did: String) {
    @Volatile var accessToken = ""
    @Volatile var refreshToken = ""
}

/**
 * The players the server issued and their tokens. An access token is an HS256 JWT signed with this
 * store's secret: `sub` = player id, `exp` = now + [tokenSeconds].
 */
class Players {
    private val jwt = Hs256Jwt()
    private val byId = ConcurrentHashMap<Long, Player>()
    private val nextId = AtomicLong(10_000_001)

    /** Lifetime of the access tokens issued from now on. */
    @Volatile var tokenSeconds = 3600L

    fun create(did: String): Player = Player(nextId.getAndIncrement(), did).also { byId[it.playerId] = it; issue(it) }

    operator fun get(playerId: Long): Player? = byId[playerId]

    /** Gives [player] a new access and refresh token; the earlier ones stop working. */
    fun issue(player: Player): Player = player.apply {
        val now = System.currentTimeMillis() / 1000
        accessToken = jwt.sign(jsonOf("sub" to playerId.toString(), "iat" to now, "exp" to now + tokenSeconds, "jti" to UUID.randomUUID().toString()))
        refreshToken = UUID.randomUUID().toString()
    }

    /** The player whose current access token is [token], when its signature holds and it has not expired. */
    fun byAccessToken(token: String?): Player? {
        val claims = verify(token ?: return null) ?: return null
        return byId[claims.optString("sub").toLongOrNull()]?.takeIf { it.accessToken == token }
    }

    fun byRefreshToken(token: String?): Player? = byId.values.firstOrNull { token != null && it.refreshToken == token }

    private fun verify(token: String): JSONObject? = jwt.claims(token)?.takeIf { it.optLong("exp") > System.currentTimeMillis() / 1000 }
}

/** HS256 JWTs signed with a random secret of this signer's own. */
internal class Hs256Jwt {
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }

    fun sign(claims: JSONObject): String {
        val head = b64(jsonOf("alg" to "HS256", "typ" to "JWT").toString().toByteArray()) + "." + b64(claims.toString().toByteArray())
        return head + "." + b64(mac(head))
    }

    /** The claims of [token] when its signature holds, else null. */
    fun claims(token: String): JSONObject? {
        val parts = token.split('.')
        if (parts.size != 3 || b64(mac(parts[0] + "." + parts[1])) != parts[2]) return null
        return runCatching { JSONObject(String(Base64.getUrlDecoder().decode(parts[1]))) }.getOrNull()
    }

    private fun mac(text: String) = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(text.toByteArray())

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
