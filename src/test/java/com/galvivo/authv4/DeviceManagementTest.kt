/*
 * Tests device management for a signed-in guest against SignedInHost's server, with
 * deviceManagement turned on for Configuration.appId before SignedInHost.start signs the player
 * in. Each test subscribes the player in the store with a phone number and a set of devices,
 * builds the SDK screens from the intents the application recorded, taps through them, and checks
 * both the screens and the store. A device whose key equals DeviceManagement.key is this device:
 * the list shows it first, with its connection icon visible and its delete control disabled. After
 * each test, the subscription is removed, and if no player is left signed in, the teardown signs
 * out and signs in again as a guest, so the next start has a player.
 */
package com.galvivo.authv4

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.AuthV4
import com.galvivo.HostActivity
import com.galvivo.HostStart
import com.galvivo.ResultAPI
import com.galvivo.SignedInHost
import com.galvivo.authv4.devicemanagement.DeviceManagement
import com.galvivo.authv4.devicemanagement.DeviceManagementNetwork
import com.galvivo.authv4.devicemanagement.R
import com.galvivo.awaitMain
import com.galvivo.core.Configuration
import com.galvivo.idleMainUntil
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.tap
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Resource
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.DeviceManagementStore

/** Device management on the host's start, with the server's metadata turning the service on for the game. */
@RunWith(RobolectricTestRunner::class)
class DeviceManagementTest {
    private val server get() = SignedInHost.server
    private var player = 0L

    @Before
    fun start() {
        // The server is read only for its effect, so SignedInHost.server is evaluated before
        // HostStart.run.
        server
        HostStart.run()
        // The flag is set on the app before the sign-in below, so that sign-in already goes
        // through the device check.
        server.apps.of(Configuration.appId).deviceManagement = true
        // A guest that never subscribed passes the check without a screen.
        player = SignedInHost.start()
        // Waits for the sign-in to finish before the host activity is created.
        idleMainUntil { !AuthV4Impl.isInProgressSign }
        Robolectric.buildActivity(HostActivity::class.java).setup()
    }

    /** The operator drops the subscription, so the next test's start signs in again. */
    @After
    fun signedInAgain() {
        // The subscription is removed first, so the guest sign-in below and the next test's start
        // find this player unsubscribed.
        server.deviceManagement.subscribers.remove(player)
        if (AuthV4.getPlayerInfo() == null) {
            // A failed check leaves the session behind: the host signs out before signing in again.
            var out: ResultAPI? = null
            AuthV4.signOut { out = it }
            awaitMain { out }
            var done: ResultAPI? = null
            AuthV4.signIn(AuthV4.ProviderType.GUEST) { result, _ -> done = result }
            awaitMain { done }.let { assertTrue(it.toString(), it.isSuccess) }
        }
    }

    /** The operator subscribes the player with its phone number and these devices. */
    private fun subscribe(vararg devices: DeviceManagementStore.Device) {
        // The devices are appended to the new subscriber's list, in the order they are passed.
        server.deviceManagement.subscribers[player] = DeviceManagementStore.Subscriber("82", "1012345678").apply { this.devices += devices }
    }

    /**
     * seq is the device's number in the store, key is compared with DeviceManagement.key, and the
     * device is recorded as seen now.
     */
    private fun device(seq: Int, key: String, name: String) = DeviceManagementStore.Device(seq, key, "A", "Model $seq", name, Instant.now())

    /** The SDK screen the host was asked to start, brought up as Android would. */
    private fun openScreen(): Activity = Robolectric.buildActivity(HiveUiActivity::class.java,
        awaitMain { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }).setup().get()

    private fun Activity.button(id: Int) = findViewById<TextView>(id)
    private fun Activity.says(name: String) = Resource.getString(this, name)

    @Test
    fun theCheckAfterSignInShowsANewDeviceOfAFullAccountTheExceededGuide() {
        // Only another device is registered, so when the guest signs out and in again, the check
        // sees this device as a new one.
        subscribe(device(900, "another-device", "Tablet"))
        var signedOut: ResultAPI? = null
        AuthV4.signOut { signedOut = it }
        assertTrue(awaitMain { signedOut }.isSuccess)

        var signedIn: ResultAPI? = null
        AuthV4.signIn(AuthV4.ProviderType.GUEST) { result, _ -> signedIn = result }
        val guide = openScreen()
        assertEquals(guide.says("hive_device_management_dm_manage"), guide.button(R.id.hive_device_management_active_button).text)
        // Declining the guide leaves the device unregistered: the sign-in fails.
        tap(guide.button(R.id.hive_device_management_cancel_button))
        // Declining the guide ends the sign-in with AuthV4NotRegisteredDevice and leaves no
        // player, which the teardown then repairs.
        assertEquals(ResultAPI.Code.AuthV4NotRegisteredDevice, awaitMain { signedIn }.code)
        assertEquals(null, AuthV4.getPlayerInfo())
    }

    @Test
    fun showDeviceManagementListsTheDevicesThisOneFirstAndRenamesAndDeletes() {
        // This device, Phone with seq 902, is listed before Tablet with seq 901, even though its
        // seq is higher.
        subscribe(device(901, "another-device", "Tablet"), device(902, DeviceManagement.key, "Phone"))
        var shown: ResultAPI? = null
        AuthV4.showDeviceManagement { shown = it }
        val list = openScreen()
        val rows = list.findViewById<RecyclerView>(R.id.hive_device_management_device_management_info_recycler_view)
        fun titles() = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.hive_device_management_device_management_info_item_title).text.toString() }
        fun row(i: Int, id: Int) = rows.getChildAt(i).findViewById<View>(id)
        // Waits until the RecyclerView has laid out both rows before reading their titles.
        idleMainUntil { rows.childCount == 2 }
        assertEquals(listOf("Phone", "Tablet"), titles())
        assertEquals(View.VISIBLE, row(0, R.id.hive_device_management_device_management_info_item_icon_connection).visibility)
        assertEquals(false, row(0, R.id.hive_device_management_device_management_info_item_delete).isEnabled)

        // The edit control of row 1 opens a rename screen. Typing a name and tapping its active
        // button renames seq 901 both in the list and in the store.
        tap(row(1, R.id.hive_device_management_device_management_info_item_edit))
        val rename = openScreen()
        rename.findViewById<EditText>(R.id.hive_device_management_button_input).setText("Work tablet")
        tap(rename.button(R.id.hive_device_management_active_button))
        idleMainUntil { titles() == listOf("Phone", "Work tablet") }
        assertEquals("Work tablet", server.deviceManagement.subscribers[player]!!.devices.single { it.seq == 901 }.name)

        // The delete control of row 1 opens a confirmation screen. Confirming leaves only seq 902
        // in the store and one row in the list.
        tap(row(1, R.id.hive_device_management_device_management_info_item_delete))
        val delete = openScreen()
        tap(delete.button(R.id.hive_device_management_active_button))
        idleMainUntil { rows.childCount == 1 }
        assertEquals(listOf(902), server.deviceManagement.subscribers[player]!!.devices.map { it.seq })

        // Closing the list ends showDeviceManagement with success.
        tap(list.findViewById(R.id.hive_device_management_button_close))
        assertTrue(awaitMain { shown }.isSuccess)
    }

    @Test
    fun anAccountWithOnlyAnOAuthTokenStillNamesTheDeviceItLooksUpAndRenames() {
        subscribe(device(903, DeviceManagement.key, "Phone"))
        // A new account that carries only the did and the OAuth token copied from the current one.
        val tokenOnly = HiveLifecycle.HiveAccount().apply { did = HiveLifecycle.account.did; oauthToken = HiveLifecycle.account.oauthToken }
        // deviceGetSeq finds the seq of this device's key and returns it as the string "903".
        assertEquals("903", DeviceManagementNetwork.deviceGetSeq(tokenOnly, DeviceManagement.key).seq)
        var renamed: Int? = null
        DeviceManagementNetwork.deviceModify(tokenOnly, "903", "Work phone") { renamed = it.resultCode }
        // The rename answers with resultCode 0, and the store's only device takes the new name.
        assertEquals(0, awaitMain { renamed })
        assertEquals("Work phone", server.deviceManagement.subscribers[player]!!.devices.single().name)
    }
}
