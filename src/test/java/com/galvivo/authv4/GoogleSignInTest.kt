package com.galvivo.authv4

import android.content.Context
import android.content.Intent
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType
import com.galvivo.HiveActivity
import com.galvivo.HostStart
import com.galvivo.ProviderGoogle
import com.galvivo.core.Configuration
import com.galvivo.ResultAPI
import com.galvivo.SignedInHost
import com.galvivo.awaitMain
import com.galvivo.ui.HiveUiActivity
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.backend.GoogleAccounts

/** A device with Play services: Robolectric's has no Play services package. */
@Implements(GoogleApiAvailability::class)
class PlayServicesInstalled {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context, minApkVersion: Int): Int = ConnectionResult.SUCCESS
}

/** Its Google sign-in before the user has chosen an account here: the device's answer, as no Play services service runs. */
@Implements(GoogleSignInClient::class)
class NoAccountChosenYet {
    @Implementation
    fun silentSignIn(): Task<GoogleSignInAccount> = Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))
}

/**
 * Google sign-in and Play Games from the host's start on a device with Play services, the user
 * answering the account chooser. A Google sign-in test is the one test of its class: the sign-in
 * module keeps the application it was started with, and Robolectric gives each test method its own.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesInstalled::class, NoAccountChosenYet::class])
abstract class GoogleHost(private val legacySupport: Boolean) {
    protected val server get() = SignedInHost.server

    @Before
    fun start() {
        server
        HostStart.run()
        server.apps.of(Configuration.appId).googleLegacySupport = legacySupport
        server.auth.idps.addAll(listOf("GOOGLE", "GOOGLE_PLAY_GAMES").filterNot { it in server.auth.idps })
        SignedInHost.start()
        Robolectric.buildActivity(com.galvivo.HostActivity::class.java).setup()
    }

    @After
    fun backToAPlayer() {
        if (AuthV4.getPlayerInfo() == null) signIn(ProviderType.GUEST)
    }

    protected fun signOut() {
        var done: ResultAPI? = null
        AuthV4.signOut { done = it }
        awaitMain { done }.also { assertTrue(it.toString(), it.isSuccess) }
    }

    /** The screen the sign-in opens once [call] is made, and the account chooser it starts. */
    protected fun openChooser(call: () -> Unit): Pair<HiveUiActivity, Intent> {
        shadowOf(HiveActivity.recentActivity).clearNextStartedActivities()
        call()
        val ui = Robolectric.buildActivity(HiveUiActivity::class.java, awaitMain { shadowOf(HiveActivity.recentActivity).nextStartedActivity }).setup().get()
        return ui to shadowOf(ui).nextStartedActivityForResult.intent
    }

    /** The account chooser's answer to [call]: the Google account [id] with the ID token Google issued for it. */
    protected fun chooseAccount(id: String, call: () -> Unit) {
        val (ui, chooser) = openChooser(call)
        val account = GoogleSignInAccount.zaa(id, GoogleAccounts.idToken(id), "$id@example.com", "Player $id", null, null, null, Long.MAX_VALUE / 1000, id, setOf<com.google.android.gms.common.api.Scope>())
        shadowOf(ui).receiveResult(chooser, android.app.Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
    }

    protected fun signIn(type: ProviderType): Pair<ResultAPI, AuthV4.PlayerInfo?> {
        var done: Pair<ResultAPI, AuthV4.PlayerInfo?>? = null
        AuthV4.signIn(type) { result, player -> done = result to player }
        return awaitMain { done }
    }

    protected fun helper(call: (AuthV4.Helper.AuthV4HelperListener) -> Unit): Pair<ResultAPI, AuthV4.PlayerInfo?> {
        var done: Pair<ResultAPI, AuthV4.PlayerInfo?>? = null
        call(object : AuthV4.Helper.AuthV4HelperListener {
            override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) { done = result to playerInfo }
        })
        return awaitMain { done }
    }
}

class GoogleSignInTest : GoogleHost(legacySupport = false) {
    @Test
    fun googleSignInAndConnectGoThroughTheAccountChooser() {
        signOut()
        var done: Pair<ResultAPI, AuthV4.PlayerInfo?>? = null
        chooseAccount("1001") { AuthV4.signIn(ProviderType.GOOGLE) { result, player -> done = result to player } }
        val (result, player) = awaitMain { done }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals("1001", player!!.providerInfoData[ProviderType.GOOGLE]!!.providerUserId)
        assertEquals(server.providers.links["GOOGLE" to "1001"], player.playerId)

        // A chooser closed without an account fails the sign-in.
        signOut()
        var cancelled: ResultAPI? = null
        val (ui, chooser) = openChooser { AuthV4.signIn(ProviderType.GOOGLE) { r, _ -> cancelled = r } }
        shadowOf(ui).receiveResult(chooser, android.app.Activity.RESULT_CANCELED, null)
        assertEquals(-8 to ResultAPI.Code.AuthV4GoogleResponseFailLogin, awaitMain { cancelled }.let { it.errorCode to it.code })
        assertEquals(null, AuthV4.getPlayerInfo())

        // The guest connects another Google account, which is linked to it.
        val guest = signIn(ProviderType.GUEST).second!!.playerId
        var connected: Pair<ResultAPI, Long?>? = null
        chooseAccount("2002") { AuthV4.connect(ProviderType.GOOGLE) { r, conflict -> connected = r to conflict?.playerId } }
        assertEquals(0 to null, awaitMain { connected }.let { it.first.errorCode to it.second })
        assertEquals(guest, server.providers.links["GOOGLE" to "2002"])
        assertEquals("2002", AuthV4.getPlayerInfo()!!.providerInfoData[ProviderType.GOOGLE]?.providerUserId)
    }
}

/** The Helper of games whose Google sign-in also signs in to Play Games (AuthV4HelperLegacy). */
class GoogleLegacyHelperTest : GoogleHost(legacySupport = true) {
    @Test
    fun helperSignInWhenSignedOutSignsInWithGoogleAndPlayGames() {
        signOut()
        var done: Pair<ResultAPI, AuthV4.PlayerInfo?>? = null
        chooseAccount("3003") {
            AuthV4.Helper.signIn(object : AuthV4.Helper.AuthV4HelperListener {
                override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) { done = result to playerInfo }
            })
        }
        val (result, player) = awaitMain { done }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(server.providers.links["GOOGLE" to "3003"], player!!.playerId)
        // Play Games was signed in along the way: the device's Play Games player id is there.
        var id: ResultAPI? = null
        ProviderGoogle.getGooglePlayerId(object : ProviderGoogle.GooglePlayerIdListener {
            override fun onPlayerIdResult(resultAPI: ResultAPI, googlePlayerId: String, authCode: String) { id = resultAPI }
        })
        assertTrue(awaitMain { id }.toString(), id!!.isSuccess)
    }
}

/** The device's credential service with one Google account that the user already let this game use. */
@Implements(android.credentials.CredentialManager::class)
class CredentialServiceWithAnAccount {
    @Implementation
    fun getCredential(context: Context, request: android.credentials.GetCredentialRequest, cancel: android.os.CancellationSignal?,
                      executor: java.util.concurrent.Executor, callback: android.os.OutcomeReceiver<android.credentials.GetCredentialResponse, android.credentials.GetCredentialException>) {
        val google = GoogleIdTokenCredential.Builder().setId(ACCOUNT).setIdToken(GoogleAccounts.idToken(ACCOUNT)).build()
        executor.execute { callback.onResult(android.credentials.GetCredentialResponse(android.credentials.Credential(google.type, google.data))) }
    }

    companion object { const val ACCOUNT = "4004" }
}

/** Google sign-in by the credential method, the configuration a host sets before the first sign-in. */
@Config(shadows = [PlayServicesInstalled::class, CredentialServiceWithAnAccount::class])
class GoogleCredentialSignInTest : GoogleHost(legacySupport = false) {
    @Test
    fun credentialSignInSignsInThePlayerOfTheDevicesAccount() {
        com.galvivo.Configuration.googleSignInMethod = com.galvivo.Configuration.GoogleSignInMethod.GoogleCredentialSignIn
        signOut()
        val (result, player) = signIn(ProviderType.GOOGLE)
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(server.providers.links["GOOGLE" to CredentialServiceWithAnAccount.ACCOUNT], player!!.playerId)
    }
}
