// Stand-in for com.google.android.recaptcha.Recaptcha (reCAPTCHA for Android): makes clients that sign actions with the site key locally.
package com.google.android.recaptcha

import android.app.Application
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Makes a [RecaptchaClient] for a site key. No reCAPTCHA service is reached: a client's token for
 * an action is "<action>.<hex HMAC-SHA256 of the action, keyed with the site key>", which a
 * server that knows the site key checks by computing the same.
 */
object Recaptcha {

    suspend fun getClient(application: Application, siteKey: String): Result<RecaptchaClient> {
        if (siteKey.isBlank()) {
            return Result.failure(RecaptchaException(RecaptchaErrorCode.INVALID_SITEKEY, "Site key is blank."))
        }
        return Result.success(SiteKeyClient(siteKey))
    }

    private class SiteKeyClient(private val siteKey: String) : RecaptchaClient {
        override suspend fun execute(recaptchaAction: RecaptchaAction): Result<String> {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(siteKey.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            val digest = mac.doFinal(recaptchaAction.action.toByteArray(Charsets.UTF_8))
            return Result.success(recaptchaAction.action + "." + digest.joinToString("") { "%02x".format(it) })
        }
    }
}
