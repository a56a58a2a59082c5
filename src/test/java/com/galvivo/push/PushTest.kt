package com.galvivo.push

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.daldavel.storypick.android.google.global.normal.storypick12.MainActivity
import com.galvivo.HostStart
import com.galvivo.idleMainUntil
import com.galvivo.push.google.fcm.MessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class PushTest {
    companion object {
        val server = BackendServer()
        val url: String by lazy { server.start() }
    }

    @Before
    fun start() {
        System.setProperty("hive.serverUrl", url)
        HostStart.run()
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } })

    private val notifications get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Test
    fun aRemoteMessageIsShownAndItsOpeningReported() {
        Robolectric.setupService(MessagingService::class.java).onMessageReceived(message("noticeID" to "41", "title" to "T", "msg" to "M", "open" to """{"pushId":41}"""))
        val shown = notifications.getNotification(41)
        assertEquals("M", shown.extras.getString("android.text"))

        Robolectric.buildActivity(NotificationMessage::class.java, shadowOf(shown.contentIntent).savedIntent).setup()
        idleMainUntil { server.pushAnalytics.opens.isNotEmpty() }
        assertEquals(41, server.pushAnalytics.opens.single().getInt("pushId"))
    }

    @Test
    fun uninstallTrackingMessagesAreNotShown() {
        Robolectric.setupService(MessagingService::class.java).onMessageReceived(message("noticeID" to "42", "af-uinstall-tracking" to "1"))
        assertEquals(0, notifications.size())
    }
}
