/*
 * Signs a user in with Google through the androidx Credential Manager and keeps the returned ID
 * token credential in memory. signIn and silentSignIn both go through processSignInRequest. It
 * checks Play Services and the server client ID, and returns the cached credential if one exists.
 * Otherwise it builds a request with a fresh nonce and sends the response to processSignInResult.
 * Each failure path clears the stored credential. signOut needs the CredentialManager that an
 * earlier sign-in attempt created, and it clears both the credential state and the cached request
 * and credential.
 */
package com.galvivo.module.googlecredentialsignin

import android.content.Context
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.galvivo.HiveActivity
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.GoogleSignInModule
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.authv4.provider.ProviderGoogleCredentialSignIn
import com.galvivo.ui.Resource
import java.security.SecureRandom
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class HiveModuleGoogleCredentialSignIn(val context: Context) : ProviderGoogleCredentialSignIn {
    private val keyGooglePlayAppId = "@playAppId"
    /**
     * Read once, on first access, from the provider config's "google" entry; it becomes an empty
     * string when the key is absent.
     */
    override val googleAppId: String by lazy { getProviderFromHiveConfig().optString(keyGooglePlayAppId, "") }

    private val keyGoogleServerClientId = "@serverClientId"
    /**
     * Evaluated again on every access: first the Configuration value, then the provider config
     * key, then the string resource, else "". The first two are skipped when blank; the resource
     * value is taken as returned.
     */
    override val googleServerClientId: String
        get() = Configuration.googleServerClientId.takeIf { it.isNotBlank() } ?:
            getProviderFromHiveConfig().optString(keyGoogleServerClientId, "").takeIf { it.isNotBlank() } ?:
            Resource.getString("google_server_client_id") ?: ""

    /**
     * Created on the first sign-in attempt from the most recent activity and reused afterwards;
     * signOut reports failure while this is still null.
     */
    private var credentialManager: CredentialManager? = null
    private var getCredentialRequest: GetCredentialRequest? = null
    /**
     * Cached result of the last successful sign-in. While it is non-null, getCurrentAccount
     * returns an account and processSignInRequest returns early with it.
     */
    private var googleIdTokenCredential: GoogleIdTokenCredential? = null
    /**
     * Assigned in getCredentialRequest before either option builder reads it. The credential is
     * only stored after a request was built, so createGoogleAccount always finds it initialized.
     */
    private lateinit var generatedNonce: String

    private var requestOptionsEmail = true
    private var requestOptionsServerAuthCode = false

    /**
     * Silent variant: limited to accounts that already authorized this app, with auto-select on so
     * a single match can complete without a picker.
     */
    private fun getGoogleIdOption(): GetGoogleIdOption = GetGoogleIdOption.Builder()
        .setFilterByAuthorizedAccounts(true)
        .setServerClientId(googleServerClientId)
        .setAutoSelectEnabled(true)
        .setNonce(generatedNonce)
        .build()

    /**
     * Interactive variant with no hosted-domain filter (the null argument), carrying the same
     * nonce.
     */
    private fun getSignInWithGoogleOption(): GetSignInWithGoogleOption =
        GetSignInWithGoogleOption(googleServerClientId, null, generatedNonce)

    /**
     * Any exception while building is logged and turns into null. The result, null included, is
     * also stored in the getCredentialRequest field.
     */
    private fun getCredentialRequest(useSilentSignIn: Boolean): GetCredentialRequest? {
        return kotlin.runCatching {
            // Must run before the option builders, since both read generatedNonce; each request
            // therefore gets its own nonce.
            generatedNonce = generateRandomBase64String()
            if (useSilentSignIn) {
                GetCredentialRequest.Builder()
                    .addCredentialOption(getGoogleIdOption())
                    .build()
            } else {
                GetCredentialRequest.Builder()
                    .addCredentialOption(getSignInWithGoogleOption())
                    .build()
            }
        }.onFailure {
            LoggerImpl.w("[GoogleSignIn] Create GetCredentialRequest Exception : $it")
        }.getOrNull().also {
            getCredentialRequest = it
        }
    }

    /**
     * Returns null for a null credential. Otherwise it decodes the token payload and compares its
     * nonce with the last generated one, which only logs on a match; the account is built either
     * way.
     */
    private fun createGoogleAccount(account: GoogleIdTokenCredential?): GoogleSignInModule.GoogleAccount? {
        return account?.run {
            val jwt = decodeIdToken(idToken)
            if (generatedNonce == jwt?.optString("nonce")) {
                LoggerImpl.d("[GoogleSignIn] createGoogleAccount, nonce match verification success")
            }
            object : GoogleSignInModule.GoogleAccount {
                /**
                 * Empty when the payload could not be split into three parts.
                 */
                override val openId: String = jwt?.optString("sub") ?: ""
                override val openIdToken: String = account.idToken
                // Credential Manager gives no server auth code.
                override val serverAuthCode: String? = null
                override val displayName: String = account.displayName ?: ""
                /**
                 * Taken only when email_verified is true; a payload with email_verified false, or
                 * none at all, gives "".
                 */
                override val email: String = if (jwt?.optBoolean("email_verified") == true) jwt.optString("email") else ""
                override val photoUrl: String = account.profilePictureUri?.toString() ?: ""
            }
        }
    }

    /**
     * Returns (true, reason) for the first failing check, with Play Services checked before the
     * client ID. With ui true it checks against the recent activity and passes ui on to the
     * availability check.
     */
    private fun checkInvalidSetup(ui: Boolean = false): Pair<Boolean, String?> {
        val context1: Context = if (ui) HiveActivity.recentActivity else context
        return if (!Android.isGooglePlayServicesAvailable(context1, ui)) {
            true to "Google Play Services not available."
        } else if (googleServerClientId.isBlank()) {
            true to "Provisional key does not exist."
        } else {
            false to null
        }
    }

    /**
     * Builds a new account object from the cached credential on each call, so it is null before
     * any success and after a failure or sign-out.
     */
    override fun getCurrentAccount(): GoogleSignInModule.GoogleAccount? {
        return createGoogleAccount(googleIdTokenCredential)
    }

    override fun setRequestEmail(requestOptionsEmail: Boolean) {
        LoggerImpl.d("[GoogleSignIn] setRequestEmail(): $requestOptionsEmail")
        this.requestOptionsEmail = requestOptionsEmail
    }

    override fun setRequestServerAuthCode(requestOptionsServerAuthCode: Boolean) {
        LoggerImpl.d("[GoogleSignIn] setRequestServerAuthCode(): $requestOptionsServerAuthCode")
        this.requestOptionsServerAuthCode = requestOptionsServerAuthCode
    }

    override fun silentSignIn(listener: (Boolean, String?, GoogleSignInModule.GoogleAccount?) -> Unit) {
        LoggerImpl.d("[GoogleSignIn] silentSignIn()")
        processSignInRequest(true, listener)
    }

    override fun signIn(listener: (Boolean, String?, GoogleSignInModule.GoogleAccount?) -> Unit) {
        LoggerImpl.d("[GoogleSignIn] signIn()")
        processSignInRequest(false, listener)
    }

    private fun processSignInRequest(useSilentSignIn: Boolean, listener: (Boolean, String?, GoogleSignInModule.GoogleAccount?) -> Unit) {
        // Setup failures reach the listener synchronously, before any coroutine starts.
        checkInvalidSetup(true).also {
            if (it.first) {
                LoggerImpl.w("[GoogleSignIn] processSignInRequest check setup : ${it.second}")
                listener(false, it.second, null)
                return
            }
        }

        // Any cached credential wins even for an interactive signIn, so a second call after
        // success returns the same account without asking Credential Manager.
        getCurrentAccount()?.let {
            LoggerImpl.i("[GoogleSignIn] processSignInRequest, Google SignIn connection(googleIdTokenCredential) already exist, return current account")
            listener(true, "googleIdTokenCredential already exist, return current account", it)
            return
        }

        // Runs on the main dispatcher because getCredential may show UI tied to the activity; the
        // listener is called on the main thread on these paths.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                if (credentialManager == null) credentialManager = CredentialManager.create(HiveActivity.recentActivity)

                val request = getCredentialRequest(useSilentSignIn)
                if (request == null) {
                    LoggerImpl.w("[GoogleSignIn] processSignInRequest - failed : GetCredentialRequest is null")
                    googleIdTokenCredential = null
                    listener(false, "GetCredentialRequest is null", null)
                    return@launch
                }
                val result = credentialManager?.getCredential(HiveActivity.recentActivity, request = request)
                processSignInResult(result, listener)
            } catch (e: GetCredentialException) {
                val message = "GetCredentialException(${e.errorMessage})"
                LoggerImpl.w("[GoogleSignIn] processSignInRequest - failed : $message")
                googleIdTokenCredential = null
                listener(false, message, null)
            } catch (e: Exception) {
                val message = "Exception($e)"
                LoggerImpl.w("[GoogleSignIn] processSignInRequest - failed : $message")
                googleIdTokenCredential = null
                listener(false, message, null)
            }
        }
    }

    @Throws(GoogleIdTokenParsingException::class)
    private fun processSignInResult(result: GetCredentialResponse?, listener: (Boolean, String?, GoogleSignInModule.GoogleAccount?) -> Unit) {
        // A null response goes to the final run block. Only a CustomCredential of the Google ID
        // token type counts as success.
        result?.run {
            when (credential) {
                is CustomCredential -> {
                    if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                        LoggerImpl.d("[GoogleSignIn] processSignInResult - successful")
                        // createFrom can throw GoogleIdTokenParsingException. It propagates into
                        // processSignInRequest's general catch, which clears the credential and
                        // reports failure.
                        googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                        listener(true, "SignIn Success", createGoogleAccount(googleIdTokenCredential))
                    } else {
                        LoggerImpl.w("[GoogleSignIn] processSignInResult - failed : GetCredentialResponse.result.credential.type is not TYPE_GOOGLE_ID_TOKEN_CREDENTIAL")
                        googleIdTokenCredential = null
                        listener(false, "GetCredentialResponse.result.credential.type is not TYPE_GOOGLE_ID_TOKEN_CREDENTIAL", null)
                    }
                }

                else -> {
                    LoggerImpl.w("[GoogleSignIn] processSignInResult - failed : GetCredentialResponse.result.credential not in case")
                    googleIdTokenCredential = null
                    listener(false, "GetCredentialResponse.result.credential not in case", null)
                }
            }
        } ?: run {
            LoggerImpl.w("[GoogleSignIn] processSignInResult - failed : GetCredentialResponse.result is null")
            googleIdTokenCredential = null
            listener(false, "GetCredentialResponse.result is null", null)
        }
    }

    /**
     * Uses the constructor context, so the Play Services check is made without UI.
     */
    override fun signOut(listener: (Boolean, String?) -> Unit) {
        LoggerImpl.i("[GoogleSignIn] signOut()")
        checkInvalidSetup().also {
            if (it.first) {
                LoggerImpl.w("[GoogleSignIn] signOut check setup : ${it.second}")
                listener(false, it.second)
                return
            }
        }

        // Runs on the IO dispatcher, so the listener is called off the main thread and callers
        // must switch threads before touching UI.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Local copy keeps the null check valid for the rest of the coroutine.
                val manager = credentialManager
                if (manager == null) {
                    LoggerImpl.d("[GoogleSignIn] signOut failed (credentialManager is null)")
                    listener(false, "SignOut Failed (credentialManager is null)")
                    return@launch
                }
                // The cached objects are reset only after this suspend call succeeds. If it
                // throws, the credential stays and getCurrentAccount still returns the account.
                manager.clearCredentialState(request = ClearCredentialStateRequest())
                resetGoogleObject()
                LoggerImpl.d("[GoogleSignIn] signOut - successful")
                listener(true, "SignOut Success")
            } catch (e: Exception) {
                LoggerImpl.d("[GoogleSignIn] signOut exception ($e)")
                listener(false, "SignOut Failed (exception occurred)")
            }
        }
    }

    /**
     * generatedNonce and credentialManager are left as they are.
     */
    private fun resetGoogleObject() {
        getCredentialRequest = null
        googleIdTokenCredential = null
    }

    /**
     * Falls back to an empty object so the optString lookups return their defaults.
     */
    private fun getProviderFromHiveConfig(): JSONObject {
        return ConfigurationImpl.getProviderFromHiveConfig("google") ?: JSONObject()
    }

    /**
     * The module entry is a fixed string. The library entry is the first line of a version
     * resource on the class path and is left out if the read fails.
     */
    override fun getVersionInfo(): Map<String, String> {
        val versions = HashMap<String, String>()
        versions[ModuleCheckName.hive_Authv4_Google_Credential_Signin] = "25.8.0"

        kotlin.runCatching {
            Thread.currentThread().contextClassLoader?.getResourceAsStream("META-INF/androidx.credentials_credentials-play-services-auth.version")?.bufferedReader()?.use { reader ->
                versions[ModuleCheckName.credential_Play_Services_Auth] = reader.readLine()
            }
        }

        return versions
    }

    // Decodes the payload part of the JWT id token
    private fun decodeIdToken(idToken: String): JSONObject? {
        // A JWT is header.payload.signature; only the middle part is decoded.
        val jwt = idToken.split(".")

        // Only a wrong part count yields null; bad Base64 or invalid JSON in the payload throws
        // instead.
        if (jwt.size == 3) {
            val decodedData = Base64.decode(jwt[1], Base64.URL_SAFE or Base64.NO_WRAP)
            val decodedtext = String(decodedData, Charsets.UTF_8)
            return JSONObject(decodedtext)
        }

        return null
    }

    private fun generateRandomBase64String(): String {
        // 15 bytes encode to exactly 20 Base64 characters (15 / 3 * 4) with no padding, so
        // take(20) keeps the whole string.
        val byteArray = ByteArray(15)
        SecureRandom().nextBytes(byteArray)
        val encodedString = Base64.encodeToString(byteArray, Base64.URL_SAFE or Base64.NO_WRAP)
        return encodedString.take(20)
    }
}
