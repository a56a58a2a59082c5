/*
 * Base class for remote push providers. Login, logout and start events lead into token
 * registration, and a flag tracks whether a token upload is still owed. registerToken returns
 * early under the under-13 age gate. Otherwise it passes the cached account, push object and type
 * to PushNetwork.tokens. initialize sets the cached account, and login and logout clear it, so
 * later uploads send null. The other lifecycle hooks do nothing here, and subclasses can override
 * them.
 */
package com.galvivo.push

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.galvivo.Push
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle

internal abstract class BaseRemotePush(val context: Context, val remotePushType: PushImpl.RemotePushType) {
    var isInitializedPush = false
    private var cachedAccount: HiveLifecycle.HiveAccount? = null
    /**
     * Set when a token upload could not be sent or its response failed, and onStart then retries
     * with the message "resume".
     */
    var isRequireSendToken = false
    var packageName: String? = null
    var isEnablePush = true

    var baseRemotePushContext: Context =
        context
        
    /**
     * Returns true if Class.forName can load the named class, and false on any Exception.
     */
    fun checkForAvailability(className: String): Boolean {
        return try {
            Log.d("Hive/Push", "checkIfServiceAvailable of <$className>")
            Class.forName(className)
            Log.d("Hive/Push", "checkIfServiceAvailable true : $className")
            true
        } catch (err: Exception) {
            Log.d("Hive/Push", "checkIfServiceAvailable return false")
            Log.d("Hive/Push", "checkIfServiceAvailable false : $className")
            false
        }
    }

    open fun initialize(account: HiveLifecycle.HiveAccount?) {
        cachedAccount = account
    }

    open fun onLogin() {
        cachedAccount = null
        registerToken(null, "login")
    }

    open fun onLogout() {
        cachedAccount = null
        registerToken(null, "logout")
    }

    open fun onStart(activity: Activity) {
        if (isRequireSendToken) {
            registerToken(null, "resume")
        }
    }

    fun registerToken(remotePush: Push.RemotePush?, logMessage: String) {
        val summary = """
            [PushImpl::registerToken]
            remotePush     : $remotePush
            remotePushType : ${remotePushType}
            logMessage     : $logMessage
            
        """.trimIndent()
        LoggerImpl.dL(Push.TAG, summary)
        val apiMethodName = LoggerImpl.getCallMethodName(2)
        // Returning here leaves isRequireSendToken unchanged, so a pending retry stays pending.
        if (ConfigurationImpl.getAgeGateU13("deviceToken")) {
            LoggerImpl.i(Push.TAG, "[registerToken] Push can't use because of age gate under 13 rule.")
            return
        }
        // The flag first takes the negation of what tokens returns. The callback then sets it from
        // the response, so a failed response keeps a retry pending.
        isRequireSendToken = !PushNetwork.tokens(cachedAccount, remotePush, remotePushType, logMessage) {
            isRequireSendToken = !it.response.isSuccess
            LoggerImpl.apiCallbackLog(Push.TAG, apiMethodName, it.response.result.toString())
        }
    }

    open fun onCreate(activity: Activity, savedInstanceState: Bundle?) {

    }

    open fun onNewIntent(activity: Activity, intent: Intent?) {

    }

    open fun onResume(activity: Activity) {

    }

    open fun onPause(activity: Activity) {

    }

    open fun onStop(activity: Activity) {

    }

    open fun onDestroy() {

    }
}
