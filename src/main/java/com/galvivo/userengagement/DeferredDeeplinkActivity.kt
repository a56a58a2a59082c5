package com.galvivo.userengagement

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.galvivo.logger.LoggerImpl

/**
 * Entry of a deferred deep link (the link that brought a user to install the game): keeps the link
 * as "deferred_deeplink_info" until the next download report (cpi) carries it to the server, then
 * opens the game's launcher activity and ends.
 */
class DeferredDeeplinkActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent?.dataString?.takeIf { it.isNotBlank() }?.let {
            LoggerImpl.d("[DeferredDeeplink] saved : $it")
            setSharedPreferencesData(this, "deferred_deeplink_info", it)
        }
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        finish()
    }

    companion object {
        private const val PREFERENCES = "com.galvivo.userengagement.deferred_deeplink"

        fun setSharedPreferencesData(context: Context, key: String, value: String) {
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).apply()
        }

        /** The saved value of [key], "" when none. */
        fun getSharedPreferencesData(context: Context, key: String): String =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, null).orEmpty()

        fun removeSharedPreferencesData(context: Context, key: String) {
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove(key).apply()
        }
    }
}
