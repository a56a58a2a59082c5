/*
 * Handles a fired local push alarm by dropping the stored resource for its noticeID. Then, off the
 * main thread, it passes a copy of the intent to PushConfig and may rebroadcast the result under
 * an action the caller supplied. goAsync keeps the broadcast open, and invokeOnCompletion finishes
 * it on every exit path, including the early returns.
 */
package com.galvivo.push.local

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.PushConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LocalPushReceiver : BroadcastReceiver() {

    val TAG = "LocalPushReceiver"

    override fun onReceive(tempContext: Context, intent: Intent) {

        val context = if (HiveCoreInitializer.isInitContextInitialized())
            HiveCoreInitializer.initContext
        else {
            HiveCoreInitializer.initContext = tempContext.applicationContext
            HiveCoreInitializer.initContext
        }
        LoggerImpl.i(TAG, "Local RECEIVE Receive")

        intent.extras?.let {
            // getInt yields 0 when the extra is missing, and removal is still attempted with that
            // value.
            val noticeID = it.getInt("noticeID")
            noticeID?.let {
                PushResourceHandler.remove(context!!, noticeID)
            }
        }


        // Keeps the broadcast alive until the coroutine ends, so the process is not killed first.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            // The clone leaves the received intent unchanged while the copy is marked with
            // isRemotePush false.
            val newConfig: Intent = intent.clone() as Intent
            newConfig.putExtra("isRemotePush", false)
            var receiveIntent: Intent? =
                PushConfig.setReceiveData(context!!, newConfig) ?: run {
                    LoggerImpl.w(TAG, "Push intent is null")
                    return@launch
                }


            @Suppress("LABEL_NAME_CLASH")
            if (receiveIntent!!.getBooleanExtra("isLocalPushOperation", true) == false) {
                return@launch
            }

            LoggerImpl.i(TAG, "setPushType")
            PushConfig.setPushType(context!!, receiveIntent!!)

            receiveIntent?.getStringExtra("broadcastAction")?.let {
                if (it.isNotBlank()) {
                    LoggerImpl.i(TAG, "start broadcasting")
                    // Rebroadcasts with the given action and all extras of the processed intent; a
                    // blank action sends nothing.
                    val broadcastIntent = Intent(it)
                    broadcastIntent.putExtras(receiveIntent!!)
                    LoggerImpl.i(TAG, "context.getPackageName() : " + context.getPackageName())
                    context.sendBroadcast(broadcastIntent)
                }
            }
        }.invokeOnCompletion { pendingResult.finish() }
    }
}
