// Stand-in for com.google.android.recaptcha.RecaptchaErrorCode (reCAPTCHA for Android): the kinds of failure.
package com.google.android.recaptcha

/** UNKNOWN_ERROR stays first: callers keep ordinal 0 for it. */
enum class RecaptchaErrorCode {
    UNKNOWN_ERROR,
    INVALID_SITEKEY,
}
