package com.galvivo

import android.os.Looper
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import com.daldavel.storypick.android.google.global.normal.storypick12.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import stubs.backend.Player

/**
 * The host's start once per test process: the backend stand-in, the process start, and the example's
 * MainActivity, which sets the SDK up and signs in as a guest.
 */
object SignedInHost {
    val server: BackendServer by lazy { BackendServer().also { System.setProperty("hive.serverUrl", it.start()) } }
    private var activityStarted = false

    /** The signed-in player's id, once the host has started and signed in. */
    fun start(): Long {
        server
        HostStart.run()
        if (!activityStarted) Robolectric.buildActivity(MainActivity::class.java).setup().also { activityStarted = true }
        // The sign-in is over once the account the other modules read holds the player too, and its listener
        // has been told (the SDK keeps the player id as "authv4.sign_in_finish" just before; until then a
        // sign-in is still under way and other AuthV4 calls answer "in progress").
        return awaitMain { AuthV4.getPlayerInfo()?.playerId?.takeIf { it != 0L && !HiveLifecycle.account.vid.isNullOrBlank() &&
            Property.INSTANCE.getValue("authv4.sign_in_finish") == it.toString() } }
    }

    /** Another player of the stand-in, as another device's SDK would send: a JSON POST to [path] with its token. */
    fun post(player: Player, path: String, body: JSONObject): JSONObject {
        val connection = URL("${server.baseUrl}/$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("X-Access-Token", player.accessToken)
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(connection.inputStream.use { String(it.readBytes()) })
    }
}
