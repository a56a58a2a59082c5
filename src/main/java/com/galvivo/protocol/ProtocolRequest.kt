/*
 * Base request that holds a core Request with its headers, a JSON body of parameters, and the
 * OAuth token whose access token is copied into a request header. Protocol calls the setters and
 * the token refresh, sends what toCoreRequest returns, and passes the result to toResponse, which
 * subclasses override.
 */
package com.galvivo.protocol

import com.galvivo.core.HiveKeys
import com.galvivo.core.OauthToken
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.core.putCheck
import org.json.JSONObject

/**
 * 요청 헤더, 파라미터, OAuth 토큰을 관리하는 프로토콜 요청의 기본 클래스입니다.
 */

open class ProtocolRequest {
    /**
     * Created once per instance and returned by every toCoreRequest call, so each send reuses and
     * mutates this same Request.
     */
    val coreRequest: Request = Request().apply {
        header["HiveProtocol-Agent"] = "Hive_Protocol_v25.8.0"
        sendObserver = true
    }
    protected val jsonBody = JSONObject()
    private var oauthToken: OauthToken? = null

    init {
        // Starts from the current global token, so a new request carries the access-token header
        // whenever that token has one.
        setOauthToken(OauthToken.currentOauthToken)
    }

    internal fun setHeader(key: HiveKeys, value: String) = setHeader(key.value, value)
    internal fun setHeader(name: String, value: String) { coreRequest.header.put(name, value) }

    internal fun setParam(key: HiveKeys, value: Any?) { jsonBody.put(key, value) }
    internal fun setParam(name: String, value: Any?) { jsonBody.putCheck(name, value) }

    internal fun setOauthToken(token: OauthToken?) {
        val accessToken = token?.accessToken
        // A token without an access token counts as no token: the field is cleared and the header
        // removed, keeping the two in step.
        if (accessToken != null) {
            this.oauthToken = token
            setHeader(HiveKeys.KEY_X_Access_Token, accessToken)
        } else {
            this.oauthToken = null
            coreRequest.header.remove(HiveKeys.KEY_X_Access_Token.value)
        }
    }

    internal fun isExpireOauthToken(marginSeconds: Int = 0) = oauthToken?.isExpire(marginSeconds) ?: false

    internal fun refreshOauthToken(): Boolean {
        // On a successful refresh the same token is set again to update the header; on failure, or
        // with no token, token and header are cleared and false is returned.
        oauthToken?.refresh()?.let { if (it) oauthToken else null }.let { setOauthToken(it) }
        return oauthToken != null
    }

    internal fun hasParam(key: HiveKeys) = jsonBody.has(key.value)
    internal fun hasParam(name: String) = jsonBody.has(name)

    internal fun isNull(key: HiveKeys) = jsonBody.isNull(key.value)
    internal fun isNull(name: String) = jsonBody.isNull(name)

    /**
     * Pretty-prints the body with a 4-space indent into logBody; a serialization failure leaves
     * logBody unchanged.
     */
    internal open fun toCoreRequest() = coreRequest.apply { try { logBody = jsonBody.toString(4) } catch (_: Exception) {} }
    /**
     * Does nothing by default; subclasses override it to read the response.
     */
    internal open fun toResponse(coreResponse: Response) {}

    override fun toString(): String {
        return coreRequest.toString()
    }
}
