/*
 * Handles a push notification's extras when this activity starts, then hands off to a target and
 * closes itself. If the "open" value is non-blank, the open is reported through PushNetwork, and
 * only a failure is logged. The received push is then saved, the badge cleared and legacy notice
 * messages cleared, in that order. Finally, either a web URL is opened or a launcher activity
 * named by the extras is started.
 */
package com.galvivo.push

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.startActivityCatching
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.pushv4.Opens

class NotificationMessage : Activity() {
    private val TAG: String = "NotificationMessage"

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no extras, an empty bundle makes every lookup below return null instead of failing.
        val bundle = intent?.extras ?: Bundle()

        // The application context is assigned only when core initialization has not already
        // provided one.
        if (!HiveCoreInitializer.isInitContextInitialized()) {
            Configuration.context = applicationContext
        }

        // 노티의 첨부 데이터 받기
        bundle.getString("open")?.let {
            if (it.isNotBlank()) {
                // A failed report is only logged, and the steps below run either way.
                PushNetwork.opens(bundle) { opens: Opens ->
                    opens.response.let {
                        if (it.isFailure) {
                            LoggerImpl.wL(
                                Push.TAG,
                                "[NotificationMessage::onCreate] <PushNetwork.opens> failed ${it}"
                            )
                            LoggerImpl.wR(
                                Push.TAG,
                                "[NotificationMessage::onCreate] <PushNetwork.opens> failed"
                            )
                        }
                    }
                }
            }
        }

        // 받은 푸시 저장
        PushConfig.saveReceivedPush(this, bundle)

        // clear badge
        PushConfig.clearBadge(this)

        // clear관련 notice(legacy)
        MsgsOfNoticeID.clearAllMsgs(this)

        val active = bundle.getString("active")
        if (active != null && active.isNotBlank() && active.length > 3 && active.subSequence(0, 3) == "web") {
            val url = active.substring(4)
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).let {
                it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivityCatching(it) { t -> t.printStackTrace() }
            }
        } else {
            // Without a "packageName" extra, this app's own package is used, so only "className"
            // decides whether anything launches.
            val packageName: String? = bundle.getString("packageName") ?: application.packageName
            val className: String? = bundle.getString("className")

            if (packageName != null && className != null) {
                val intentComponent = ComponentName(packageName, className)
                val intent = Intent(Intent.ACTION_MAIN).also {
                    it.addCategory(Intent.CATEGORY_LAUNCHER)
                    it.component = intentComponent
                    it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // All extras, including "open" and "active", are forwarded to the launched
                    // activity.
                    it.putExtras(bundle)
                }
                startActivityCatching(intent)
            }
		}
        // The activity finishes whether or not anything was launched.
        finish()
    }
}
