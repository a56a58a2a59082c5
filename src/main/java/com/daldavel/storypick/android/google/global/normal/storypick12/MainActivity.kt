/*
 * Wires a host activity to the SDK: each lifecycle and result override first lets the AppCompat
 * superclass do its work, then passes the same arguments to the matching HiveActivity method.
 * onCreate also starts AuthV4 setup. Only that setup's callback may go on to request a guest
 * sign-in, so sign-in never starts before setup has reported back.
 */
package com.daldavel.storypick.android.google.global.normal.storypick12

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.galvivo.AuthV4
import com.galvivo.HiveActivity

/**
 * The host game's activity, as a game brings up the SDK: it forwards its lifecycle to
 * [HiveActivity], sets the SDK up, then signs in as a guest, printing each result.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HiveActivity.onCreate(this, savedInstanceState)
        // The callback receives the setup result, whether setup already signed a player in
        // automatically, the device id and the provider list; everything after setup happens
        // inside it.
        AuthV4.setup { result, isAutoSignIn, did, providers ->
            println("AuthV4.setup: $result, isAutoSignIn=$isAutoSignIn, did=$did, providers=$providers")
            // Guest sign-in runs only on a successful setup without automatic sign-in. A failed
            // setup, or one that restored a session, stops after the print.
            if (result.isSuccess && !isAutoSignIn) {
                // playerInfo is read with a safe call because it can be null, for example when
                // sign-in fails.
                AuthV4.signIn(AuthV4.ProviderType.GUEST) { signInResult, playerInfo ->
                    println("AuthV4.signIn(GUEST): $signInResult, playerId=${playerInfo?.playerId}")
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        HiveActivity.onStart(this)
    }

    override fun onResume() {
        super.onResume()
        HiveActivity.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        HiveActivity.onPause(this)
    }

    override fun onStop() {
        super.onStop()
        HiveActivity.onStop(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        HiveActivity.onDestroy(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        HiveActivity.onNewIntent(this, intent)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        HiveActivity.onConfigurationChanged(this, newConfig)
    }

    @Deprecated("The SDK's screens still report through onActivityResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        HiveActivity.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        HiveActivity.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }
}
