/*
 * Signs players in and out with Google Sign-In and reports each outcome through callbacks of
 * success flag, status text and account. Every entry point first checks that Play Services is
 * available and that a server client id resolves. A single GoogleSignInClient is cached and
 * rebuilt after the email or server-auth-code flags change, because those flags shape the options
 * it is built with. Silent sign-in and sign-out run on that client directly. Interactive sign-in
 * opens a host activity that starts the Google intent and finishes once the result is delivered.
 * The last signed-in account is kept so getCurrentAccount can return it.
 */
package com.galvivo.module.googlesignin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.Task
import com.galvivo.HiveActivity
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.startActivityForResultCatching
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.GoogleSignInModule.GoogleAccount
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.authv4.provider.ProviderGoogleSignIn
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource
import java.security.SecureRandom
import java.util.Properties
import org.json.JSONObject

internal class HiveModuleGoogleSignIn(val context: Context) : ProviderGoogleSignIn {

    private val keyGooglePlayAppId = "@playAppId"
    private val keyGoogleServerClientId = "@serverClientId"

    override fun getHiveModuleName(): String = super.getHiveModuleName()

    /**
     * Read once on first access, so later changes to the provider config are not seen; a missing
     * key gives an empty string.
     */
    override val googleAppId: String by lazy {
        providerFromHiveConfig.optString(keyGooglePlayAppId, "")
    }

    override val googleServerClientId: String
        get() {
            return Configuration.googleServerClientId?.takeIf { it.isNotBlank() }
                ?: providerFromHiveConfig.optString(keyGoogleServerClientId, "").takeIf { it.isNotBlank() }
                ?: Resource.getString("google_server_client_id") ?: ""
        }

    /**
     * The module entry is always present. The play-services-auth entry is added only when that
     * properties resource loads from the recent activity's class loader, since runCatching
     * swallows any failure on the way.
     */
    override fun getVersionInfo(): Map<String, String> {
            val map = HashMap<String, String>()
            map[ModuleCheckName.hive_Authv4_Google_Signin] = "25.8.0"
            runCatching {
                val properties = Properties()
                HiveActivity.recentActivity?.classLoader
                    ?.getResourceAsStream("play-services-auth.properties")
                    .use { properties.load(it) }
                map[ModuleCheckName.play_Services_Auth] = properties.getProperty("version")
            }
            return map
        }

    /**
     * Built anew on each access from the current flags, so a client created after a flag change
     * picks them up. An ID token is always requested for the server client id; email and the
     * server auth code are requested only when their flags are set.
     */
    private val googleSignInOptions: GoogleSignInOptions
        get() {
            return GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .apply {
                    requestId()
                    requestProfile()
                    if (requestOptionsEmail) requestEmail()
                    requestIdToken(googleServerClientId)
                    if (requestOptionsServerAuthCode) requestServerAuthCode(googleServerClientId)
                }.build()
        }

    /**
     * Cleared by the two flag setters and refilled lazily by getGoogleSignInClient.
     */
    private var googleSignInClient: GoogleSignInClient? = null
    /**
     * Holds the account from the last successful sign-in. It is cleared on any failed sign-in, on
     * a successful sign-out and when no client can be created.
     */
    private var googleSignInAccount: GoogleSignInAccount? = null

    /**
     * By default email is requested and the server auth code is not.
     */
    private var requestOptionsEmail: Boolean = true
    private var requestOptionsServerAuthCode: Boolean = false

    private val providerFromHiveConfig: JSONObject
        get() = ConfigurationImpl.getProviderFromHiveConfig("google") ?: JSONObject()

    /**
     * Callers treat a null return as a setup failure and report "GoogleSignInClient Exception." to
     * their listener.
     */
    private fun getGoogleSignInClient(): GoogleSignInClient? {
        return runCatching {
            // A cached client is reused until a request flag changes, which drops it so the next
            // call builds one with the current options. If creation fails, null is stored and the
            // next call tries again.
            googleSignInClient ?: GoogleSignIn.getClient(context, googleSignInOptions)
        }.onFailure { e -> LoggerImpl.w("[GoogleSignIn] Create GoogleSignInClient Exception : $e") }.getOrNull()
            .also { client -> googleSignInClient = client }
    }

    /**
     * Wraps a Play Services account in the module's GoogleAccount view. Each getter reads the
     * wrapped account when it is called, and a null account yields null.
     */
    private fun createGoogleAccount(account: GoogleSignInAccount?): GoogleAccount? {
        return account?.let {
            object : GoogleAccount {
                override val openId: String?
                    get() = account.id
                override val openIdToken: String?
                    get() = account.idToken
                override val displayName: String?
                    get() = account.displayName
                override val photoUrl: String?
                    get() = account.photoUrl?.toString()
                override val serverAuthCode: String?
                    get() = account.serverAuthCode
                override val email: String?
                    get() = account.email
            }
        }
    }

    /**
     * Returns true with a reason when calls must not proceed, and false with null otherwise. With
     * ui set, the availability check gets the most recent activity instead of the stored context,
     * and the flag is passed through to it. Play Services is checked first, so a device without it
     * reports that reason even when no id is configured.
     */
    private fun checkInvalidSetup(ui: Boolean = false): Pair<Boolean, String?> {
        if (Android.isGooglePlayServicesAvailable(if (ui) HiveActivity.recentActivity else context, ui)) {
            if (this.googleServerClientId.isNotBlank()) {
                return false to null
            }
            return true to "Provisional key does not exist."
        }
        return true to "Google Play Services not available."
    }

    override fun getCurrentAccount(): GoogleAccount? = createGoogleAccount(googleSignInAccount)

    override fun setRequestEmail(requestEmail: Boolean) {
        LoggerImpl.d("[GoogleSignIn] setRequestEmail(): $requestEmail")
        // A changed flag drops the cached client so the next one is built with the new options;
        // setting the same value keeps the client.
        if (requestOptionsEmail != requestEmail) googleSignInClient = null
        requestOptionsEmail = requestEmail
    }

    override fun setRequestServerAuthCode(requestServerAuthCode: Boolean) {
        LoggerImpl.d("[GoogleSignIn] setRequestServerAuthCode(): $requestServerAuthCode")
        if (requestOptionsServerAuthCode != requestServerAuthCode) googleSignInClient = null
        requestOptionsServerAuthCode = requestServerAuthCode
    }

    override fun silentSignIn(listener: (Boolean, String?, GoogleAccount?) -> Unit) {
        LoggerImpl.d("[GoogleSignIn] silentSignIn()")
        checkInvalidSetup().let {
            if (it.first) {
                LoggerImpl.w("[GoogleSignIn] silentSignIn check setup : ${it.second}")
                listener(false, it.second, null)
                return
            }
        }
        // The listener gets the account before it is stored, so getCurrentAccount called inside
        // the callback still returns the previous account. A null client skips the task and fails
        // at once.
        getGoogleSignInClient()?.silentSignIn()?.addOnCompleteListener { task ->
            val code = logTaskStatusCode(task)
            if (task.isSuccessful && task.result != null) {
                LoggerImpl.d("[GoogleSignIn] silentSignIn - successful : $code")
                val account = task.result
                listener(true, code, createGoogleAccount(account))
                googleSignInAccount = account
            } else {
                LoggerImpl.w("[GoogleSignIn] silentSignIn - failed : $code")
                googleSignInAccount = null
                listener(false, code, null)
            }
        } ?: run {
            LoggerImpl.w("[GoogleSignIn] silentSignIn - failed : GoogleSignInClient Exception.")
            googleSignInAccount = null
            listener(false, "GoogleSignInClient Exception.", null)
        }
    }

    override fun signIn(listener: (Boolean, String?, GoogleAccount?) -> Unit) {
        LoggerImpl.d("[GoogleSignIn] signIn()")
        checkInvalidSetup(true).let {
            if (it.first) {
                LoggerImpl.w("[GoogleSignIn] signIn check setup : ${it.second}")
                listener(false, it.second, null)
                return
            }
        }
        // The lifecycle callbacks drive the flow: onCreate starts the Google sign-in intent,
        // onActivityResult handles its result, and onDestroy reports failure if the activity goes
        // away first.
        HiveUiActivity.launch(context, object : OnActivityLifecycle() {
            // Generated once per launch, so onActivityResult can match the result it started and
            // pass any other request code to the base class.
            val generatedRequestCode = generatorRequestCode()
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                // When an intent is available the method returns right after starting it.
                // Otherwise it falls through to report failure and finish the activity.
                getGoogleSignInClient()?.signInIntent?.let {
                    activity.startActivityForResultCatching(it, generatedRequestCode)
                    return
                }
                LoggerImpl.w("[GoogleSignIn] signIn - failed : GoogleSignInClient signInIntent Exception.")
                googleSignInAccount = null
                listener(false, "GoogleSignInClient signInIntent Exception.", null)
                activity.finish()
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                if (requestCode == generatedRequestCode) {
                    // The activity is finished only after the task completes and the listener has
                    // run, on success and failure alike.
                    GoogleSignIn.getSignedInAccountFromIntent(data).addOnCompleteListener { task ->
                        val code = logTaskStatusCode(task)
                        if (task.isSuccessful && task.result != null) {
                            LoggerImpl.d("[GoogleSignIn] signIn - successful : $code")
                            task.result?.also { account ->
                                listener(true, code, createGoogleAccount(account))
                                googleSignInAccount = account
                            }
                        } else {
                            LoggerImpl.d("[GoogleSignIn] signIn - failed : $code")
                            googleSignInAccount = null
                            listener(false, code, null)
                        }
                        activity.finish()
                    }
                } else {
                    super.onActivityResult(activity, requestCode, resultCode, data)
                }
            }

            override fun onDestroy(activity: Activity) {
                // Reports failure only when neither the finish flag nor the recreation flag of the
                // base class is set, so a recreated activity does not end the sign-in.
                if (isCalledFinish.not() && isRecreated.not()) {
                    LoggerImpl.w("[GoogleSignIn] signIn - failed : GoogleSignIn Activity Destroyed.")
                    googleSignInAccount = null
                    listener(false, "GoogleSignIn Activity Destroyed.", null)
                }
            }
        })
    }

    override fun signOut(listener: (Boolean, String?) -> Unit) {
        LoggerImpl.i("[GoogleSignIn] signOut()")
        checkInvalidSetup().let {
            if (it.first) {
                LoggerImpl.w("[GoogleSignIn] signOut check setup : ${it.second}")
                listener(false, it.second)
                return
            }
        }
        getGoogleSignInClient()?.signOut()?.addOnCompleteListener { task ->
            val code = logTaskStatusCode(task)
            // Only a successful sign-out clears the stored account; a failed one keeps it.
            if (task.isSuccessful) {
                LoggerImpl.d("[GoogleSignIn] signOut - successful : $code")
                googleSignInAccount = null
                listener(true, logTaskStatusCode(task))
            } else {
                LoggerImpl.d("[GoogleSignIn] signOut - failed : $code")
                listener(false, logTaskStatusCode(task))
            }
        } ?: run {
            LoggerImpl.w("[GoogleSignIn] signOut - failed : GoogleSignInClient Exception.")
            googleSignInAccount = null
            listener(false, "GoogleSignInClient Exception.")
        }
    }

    // Random request code for the sign-in activity result
    private fun generatorRequestCode(): Int {
        val rand = SecureRandom()
        // nextInt(65500) yields 0 through 65499, which keeps the request code below 65536.
        val code = rand.nextInt(65500)
        return if (code < 0) -code else code
    }

    /**
     * Turns a task outcome into a status name. It uses the ApiException's status code when there
     * is one, else 0 on success and -99 on failure. For example, a successful task with no
     * exception maps 0 to SUCCESS.
     */
    private fun logTaskStatusCode(task: Task<*>): String {
        return CommonStatusCodes.getStatusCodeString(
            (task.exception as? ApiException)?.statusCode ?: (if (task.isSuccessful) 0 else -99))
    }
}
