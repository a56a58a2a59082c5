// Stand-in for com.google.android.recaptcha.RecaptchaAction (reCAPTCHA for Android): the name of a protected action.
package com.google.android.recaptcha

class RecaptchaAction private constructor(val action: String) {
    companion object {
        val LOGIN = RecaptchaAction("login")
    }
}
