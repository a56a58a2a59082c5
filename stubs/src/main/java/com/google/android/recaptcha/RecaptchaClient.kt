// Stand-in for com.google.android.recaptcha.RecaptchaClient (reCAPTCHA for Android): a client bound to one site key.
package com.google.android.recaptcha

interface RecaptchaClient {
    /** Returns a token for [recaptchaAction], or a failure. */
    suspend fun execute(recaptchaAction: RecaptchaAction): Result<String>
}
