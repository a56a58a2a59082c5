// Stand-in for com.google.android.recaptcha.RecaptchaException (reCAPTCHA for Android): a failure with its error code.
package com.google.android.recaptcha

class RecaptchaException(val errorCode: RecaptchaErrorCode, val errorMessage: String) : Exception(errorMessage)
