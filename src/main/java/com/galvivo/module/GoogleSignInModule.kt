package com.galvivo.module

interface GoogleSignInModule : HiveModule {

    /**
     * Every field is nullable, so callers must handle a missing value for each one.
     */
    interface GoogleAccount {
        val openId: String?
        val openIdToken: String?
        val displayName: String?
        val email: String?
        val photoUrl: String?
        val serverAuthCode: String?
    }

    /**
     * These may be null, so callers must check before using them.
     */
    val googleServerClientId: String?
    val googleAppId: String?

    /**
     * Setter method to set whether to request the user's email address.
     */
    fun setRequestEmail(value: Boolean)

    /**
     * Setter method to set whether to enable [GoogleAccount.serverAuthCode] on
     * returned [GoogleAccount] objects.
     */
    fun setRequestServerAuthCode(value: Boolean)

    /**
     * Calling #signIn() method will launch an authorization screen from Google,
     * and after the user agrees, you will receive a [GoogleAccount] to obtain
     * user information.
     */
    fun signIn(listener: (succeed: Boolean, errorMsg: String?, account: GoogleAccount?) -> Unit)

    /**
     * Use the signOut method to terminate the authorized user account. The listener
     * receives whether it succeeded and an error message.
     */
    fun signOut(listener: (succeed: Boolean, errorMsg: String?) -> Unit)

    /**
     * Obtain previously signed in Google account.
     */
    fun getCurrentAccount(): GoogleAccount?

    /**
     * Use silentSignIn method to silently sign in user.
     */
    fun silentSignIn(listener: (succeed: Boolean, errorMsg: String?, account: GoogleAccount?) -> Unit)
}
