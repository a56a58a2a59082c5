/*
 * A serializable record of one scheduled local push, holding both the boot-relative and the
 * wall-clock time at registration, plus the delay in milliseconds.
 */
package com.galvivo.push.local

import com.galvivo.Push
import com.galvivo.logger.LoggerImpl
import java.io.Serializable

class PushResource(
        var packageName: String,
        var elapsedRealtime: Long,
        var savedCurrentTime: Long,
        var triggerAtTime : Long) : Push.LocalPush(), Serializable {


    companion object {
        private val TAG = "PushResource"
        private const val serialVersionUID = 656707021576896773L
    }


    init {
        LoggerImpl.d(TAG, "[PushResource]" + noticeID)
    }
}
