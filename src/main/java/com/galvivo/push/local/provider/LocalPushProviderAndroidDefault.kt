/*
 * Default provider that hands local push registration and removal straight to LocalMessaging.
 */
package com.galvivo.push.local.provider

import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.PushImpl
import com.galvivo.push.local.LocalMessaging
import java.util.ArrayList
import org.json.JSONObject

internal object LocalPushProviderAndroidDefault : LocalPushProviderAdapter(PushImpl.LocalPushType.ANDROID_DEFAULT) {

    override fun registerLocalPush(jsonObj: JSONObject) {
        // Builds a LocalPush from the JSON through setData; no listener is notified on this path.
        LocalMessaging.registerLocalpush(Push.LocalPush().apply { setData(jsonObj) })
    }

    override fun registerLocalPush(localPush: Push.LocalPush?, listener: Push.LocalPushListener?) {
        // A null push is reported to the listener with code -1 and PushInvalidParamLocalPush, and
        // nothing is registered.
        if (localPush == null) {
            LoggerImpl.i(Push.TAG, "No LocalPush Data(LocalPushProviderAndroidDefault registerLocalPush)")
            val result = ResultAPI(-1, ResultAPI.Code.PushInvalidParamLocalPush, "No LocalPush Data")
            listener?.onRegisterLocalPush(result, null)
            return
        }

        LocalMessaging.registerLocalpush(localPush)
        // The listener is called right after LocalMessaging returns, with a default ResultAPI and
        // the same push object. The listener is optional in both branches.
        listener?.onRegisterLocalPush(ResultAPI(), localPush)
    }

    override fun unregisterAllLocalPush() {
        LocalMessaging.unRegisterAllLocalPush()
    }

    override fun unregisterLocalPush(noticeID: Int) {
        LocalMessaging.unRegisterLocalpush(noticeID)
    }

    override fun unregisterLocalPushes(noticeIDs: ArrayList<Int>?) {
        LocalMessaging.unregisterLocalPushes(noticeIDs)
    }

}
