/*
 * Exercises the Push API under Robolectric with a signed-in host from SignedInHost. Local pushes
 * are checked through the shadow AlarmManager: registered, re-armed by DeviceStatusReceiver after
 * a boot or clock change, and shown when their alarm fires. Remote messages are fed to
 * MessagingService and checked in the shadow NotificationManager. Token registrations, opens and
 * notification actions are checked in the server's push analytics and request log. Callbacks
 * arrive on the main looper, so tests use awaitMain to get a callback's value and idleMainUntil to
 * run the looper until a condition holds.
 */
package com.galvivo.push

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.SystemClock
import com.galvivo.HiveActivity
import com.galvivo.Push
import com.galvivo.SignedInHost
import com.galvivo.awaitMain
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.idleMainUntil
import com.galvivo.push.google.fcm.MessagingService
import com.galvivo.push.local.DeviceStatusReceiver
import com.galvivo.push.local.LocalPushReceiver
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * Read from SignedInHost on each access, after start has run in setup.
     */
    private val server get() = SignedInHost.server
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        SignedInHost.start()
    }

    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } })

    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    // The SDK keeps the context of the process's first Application; Robolectric makes one per test.
    private val alarmManager get() = HiveCoreInitializer.initContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val alarms get() = shadowOf(alarmManager)

    /** The armed local-push alarm of [noticeID], or null. */
    private fun alarm(noticeID: Int) = alarms.scheduledAlarms.firstOrNull {
        shadowOf(it.operation).requestCode == noticeID && shadowOf(it.operation).savedIntent.component?.className == LocalPushReceiver::class.java.name
    }

    /**
     * Waits for the alarm separately after the success callback, so the test does not assume the
     * alarm is already set when the callback runs. after is in seconds, as the 60 → 60_000 ms
     * check below shows.
     */
    private fun register(noticeID: Int, after: Long, msg: String = "M$noticeID") {
        val push = Push.LocalPush().apply { this.noticeID = noticeID; title = "T"; this.msg = msg; this.after = after }
        var registered: Boolean? = null
        Push.registerLocalPush(push) { result, _ -> registered = result.isSuccess }
        assertTrue(awaitMain { registered })
        idleMainUntil { alarm(noticeID) != null }
    }

    @Test
    fun aLocalPushIsArmedAndShownWhenItsAlarmGoesOff() {
        val before = SystemClock.elapsedRealtime()
        register(51, after = 60, msg = "Time to play")
        val armed = alarm(51)!!
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, armed.type)
        // The trigger is in elapsed-realtime milliseconds: after = 60 must land between the clock
        // before registering plus 60_000 and the clock now plus 60_000.
        assertTrue(armed.triggerAtTime in before + 60_000..SystemClock.elapsedRealtime() + 60_000)

        // Firing delivers the alarm's PendingIntent to LocalPushReceiver, and the notification it
        // posts uses the noticeID 51 as its id.
        alarms.fireAlarm(armed)
        idleMainUntil { notifications.getNotification(51) != null }
        assertEquals("Time to play", notifications.getNotification(51).extras.getString("android.text"))
    }

    @Test
    fun unregisteringLocalPushesCancelsTheirAlarms() {
        // A delay of an hour keeps every alarm from coming due during the test.
        listOf(61, 62, 63, 64).forEach { register(it, after = 3600) }
        Push.unregisterLocalPush(61)
        Push.unregisterLocalPushes(arrayListOf(62, 63))
        // Removal is checked by polling because the alarms disappear only after the main looper
        // runs; 64, not named in either call, must survive until unregisterAllLocalPushes.
        idleMainUntil { listOf(61, 62, 63).all { alarm(it) == null } }
        assertTrue(alarm(64) != null)

        Push.unregisterAllLocalPushes()
        idleMainUntil { alarm(64) == null }
    }

    @Test
    fun aRebootReArmsTheStoredLocalPushes() {
        register(71, after = 7200)
        // A reboot drops every alarm; the stored push is armed again on BOOT_COMPLETED.
        alarms.scheduledAlarms.forEach { alarmManager.cancel(it.operation) }
        assertNull(alarm(71))
        // The receiver rebuilds the alarm from the stored push; the window of 7_100_000 to
        // 7_200_000 ms allows up to 100 seconds to pass since registering.
        DeviceStatusReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val rearmed = alarm(71)!!
        assertTrue(rearmed.triggerAtTime - SystemClock.elapsedRealtime() in 7_100_000..7_200_000)
        // Unregisters and waits for the alarm to clear, so the stored push does not remain armed
        // once the test ends.
        Push.unregisterLocalPush(71)
        idleMainUntil { alarm(71) == null }
    }

    @Test
    fun aClockChangeKeepsTheDelayThatARebootReArms() {
        register(72, after = 7200)
        // Advancing the clock 10 minutes and then sending TIME_CHANGED leaves 7200 − 600 = 6600
        // seconds, so the alarm re-armed after the reboot must fall 6_500_000 to 6_600_000 ms
        // ahead.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
        DeviceStatusReceiver().onReceive(app, Intent(Intent.ACTION_TIME_CHANGED))
        alarms.scheduledAlarms.forEach { alarmManager.cancel(it.operation) }
        DeviceStatusReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(alarm(72)!!.triggerAtTime - SystemClock.elapsedRealtime() in 6_500_000..6_600_000)
        Push.unregisterLocalPush(72)
        idleMainUntil { alarm(72) == null }
    }

    @Test
    fun requestPushPermissionAsksForNotifications() {
        Push.requestPushPermission()
        // The request goes through HiveActivity.recentActivity and must ask for POST_NOTIFICATIONS
        // and nothing else.
        val asked = shadowOf(HiveActivity.recentActivity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
    }

    @Test
    fun remotePushAgreementsAreSentWithTheToken() {
        Robolectric.setupService(MessagingService::class.java).onNewToken("fcm-token-81")
        // A new token is sent to the server without any Push call, so the test polls the server's
        // registrations until it shows up.
        idleMainUntil { server.pushAnalytics.tokenRegistrations.any { it.token == "fcm-token-81" } }

        var set: Boolean? = null
        Push.setRemotePush(Push.RemotePush(agreeNotice = true, agreeNight = false)) { result, _ -> set = result.isSuccess }
        assertTrue(awaitMain { set })
        // setRemotePush sends the token again, with logMessage "setPush"; agreeNotice true and
        // agreeNight false arrive as notice 1 and night 0.
        idleMainUntil { server.pushAnalytics.tokenRegistrations.last().logMessage == "setPush" }
        val sent = server.pushAnalytics.tokenRegistrations.last()
        assertEquals("fcm-token-81" to (1 to 0), sent.token to (sent.notice to sent.night))

        var read: Push.RemotePush? = null
        Push.getRemotePush { result, remotePush -> if (result.isSuccess) read = remotePush }
        val got = awaitMain { read }
        assertEquals(true to false, got.isAgreeNotice to got.isAgreeNight)
    }

    @Test
    fun foregroundSettingDecidesWhetherPushesShowWhileRunning() {
        var stored: Push.PushSetting? = null
        Push.setForegroundPush(Push.PushSetting(remotePushEnabledWhileRunning = false, localPushEnabledWhileRunning = true)) { _, s -> stored = s }
        assertEquals(false to true, awaitMain { stored }.let { it.isRemotePushEnabledWhileRunning to it.isLocalPushEnabledWhileRunning })
        var read: Push.PushSetting? = null
        Push.getForegroundPush { _, s -> read = s }
        assertEquals(false, awaitMain { read }.isRemotePushEnabledWhileRunning)
        try {
            // With remote pushes off while running, a message received now posts nothing under 91.
            // The finally block turns both settings back on even when an assertion fails.
            Robolectric.setupService(MessagingService::class.java).onMessageReceived(message("noticeID" to "91", "msg" to "M"))
            assertNull(notifications.getNotification(91))
        } finally {
            Push.setForegroundPush(Push.PushSetting(true, true)) { _, _ -> }
        }
    }

    @Test
    fun aRemoteMessageIsShownAndItsOpeningReported() {
        // The open field's JSON carries pushId 41; opening the notification later reports that
        // object to the server.
        Robolectric.setupService(MessagingService::class.java).onMessageReceived(message("noticeID" to "41", "title" to "T", "msg" to "M", "open" to """{"pushId":41}"""))
        val shown = notifications.getNotification(41)
        assertEquals("M", shown.extras.getString("android.text"))

        // Starting NotificationMessage with the content intent's saved Intent does what a tap on
        // the notification would.
        Robolectric.buildActivity(NotificationMessage::class.java, shadowOf(shown.contentIntent).savedIntent).setup()
        idleMainUntil { server.pushAnalytics.opens.isNotEmpty() }
        assertEquals(41, server.pushAnalytics.opens.single().getInt("pushId"))
    }

    @Test
    fun aNotificationActionCallsItsUrlAndRemovesTheNotification() {
        // The action is a CURL type whose URL points at the server with reward=7, so the call can
        // be checked in the request log.
        val url = "${server.baseUrl}/game/push_action?reward=7"
        Robolectric.setupService(MessagingService::class.java).onMessageReceived(
            message("noticeID" to "43", "msg" to "M", "actions" to """[{"title":"Claim","actionType":"CURL","action":"$url"}]"""),
        )
        val action = notifications.getNotification(43).actions.single()
        assertEquals("Claim", action.title)

        // The worker waits for a connected network, which WorkManager counts only once validated.
        val connectivity = HiveCoreInitializer.initContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().apply { shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        // Sending the action intent must make a GET with reward 7 and remove notification 43.
        action.actionIntent.send()
        idleMainUntil { server.requests("game/push_action").isNotEmpty() }
        assertEquals("GET" to "7", server.requests("game/push_action").single().let { it.method to it.query["reward"] })
        assertNull(notifications.getNotification(43))
    }

    @Test
    fun uninstallTrackingMessagesAreNotShown() {
        // A message carrying the "af-uinstall-tracking" key must not post a notification.
        Robolectric.setupService(MessagingService::class.java).onMessageReceived(message("noticeID" to "42", "af-uinstall-tracking" to "1"))
        assertNull(notifications.getNotification(42))
    }
}
