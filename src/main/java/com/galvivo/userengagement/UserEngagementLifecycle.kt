/*
 * Routes deep-link data from activity intents, and sign-in state changes, into UserEngagement. On
 * construction the instance registers itself with both HiveLifecycle and HiveActivity, so it
 * receives new intents, resumes, processUri callbacks and sign-in/out events. Each intent is
 * checked first for a data string and then for an "action" extra. Data with a directlink scheme is
 * first unwrapped to the scheme held in its JSON payload. When processUri returns true, the
 * handled data or extra is cleared so later checks of that intent do not see it again.
 */
package com.galvivo.userengagement

import android.app.Activity
import android.content.Intent
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveUserEngagement
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.OnActivityLifecycle
import java.net.URI
import java.net.URLDecoder
import org.json.JSONObject

internal class UserEngagementLifecycle : OnActivityLifecycle(), HiveLifecycle.HiveLifecycleListener {

    init {
        // LifeCycle 등록
        HiveLifecycle.registerHiveLifecycleListeners(this@UserEngagementLifecycle)

        // Activity가 onResume되었을때 사용 URI가 들어있는지 체크
        HiveActivity.registerHiveActivityLifecycleListeners(this@UserEngagementLifecycle)
    }

    private fun getDirectlinkPayloadScheme(uri : String): String {
        return try {
            val query = URI(uri).query ?: ""
            val payload = query.split("&").find { it.startsWith("payload=") } ?: ""
            payload.removePrefix("payload=").let { payloadData ->
                val decodedString = URLDecoder.decode(payloadData, "UTF-8")
                val gsonObj = JSONObject(decodedString)
                gsonObj.getString("scheme")
            }
        } catch (ex : Exception) {
            ""
        }
    }

    private fun isValidDirectlinkScheme(uri : String): Boolean {
        return try {
            URI(uri).scheme?.let { scheme ->
                if (scheme.endsWith(".directlink")) return true

                false
            } ?: false
        } catch (ex : Exception) {
            false
        }
    }

    /**
     * Only one source is handled per intent: the data string wins, and the "action" extra is
     * looked at only when there is no data string.
     */
    override fun onNewIntent(activity: Activity, intent: Intent?) {
        if (intent?.dataString != null) {
            LoggerImpl.dL("[UserEngagement] onNewIntent::intent.getDataString : ${intent.dataString}")
            LoggerImpl.dR("[UserEngagement] onNewIntent::intent.getDataString")
            intent.dataString?.let {
                if (isValidDirectlinkScheme(it)) {
                    LoggerImpl.dL("[UserEngagement] onNewIntent, Directlink scheme data = ${getDirectlinkPayloadScheme(it)}")
                    // The payload is parsed again here; if it cannot be read, processUri receives
                    // an empty string.
                    if (UserEngagement.processUri(getDirectlinkPayloadScheme(it)) == true) {
                        // Clearing the data means later checks of this intent find no data string,
                        // so the same link is not processed twice.
                        intent.setData(null)
                    }
                } else {
                    LoggerImpl.dL("UserEngagementLifecycle onNewIntent, processUri data = $it")
                    if (UserEngagement.processUri(it) == true) {
                        intent.setData(null)
                    }
                }
            }
        } else if (intent?.getStringExtra("action") != null) {
            LoggerImpl.dL("UserEngagementLifecycle onNewIntent, intent action = ${intent.getStringExtra("action")}")
            LoggerImpl.dL("[UserEngagement] onNewIntent::intent.getStringExtra(\"action\") : ${intent.getStringExtra("action")}")
            LoggerImpl.dR("[UserEngagement] onNewIntent::intent.getStringExtra(\"action\")")
            val action = intent.getStringExtra("action")
            // The action extra is treated as a URI and is removed only when processUri accepts it,
            // so a rejected action stays on the intent.
            if (action != null && UserEngagement.processUri(action)) {
                intent.removeExtra("action")
            }
        } else {
            LoggerImpl.d("[UserEngagement] onNewIntent::intent has no value")
        }
    }

    /**
     * The processUri result is ignored here, so nothing is cleared on this path.
     */
    override fun onProcessUri(uri: String) {
        UserEngagement.processUri(uri)
    }

    /**
     * Applies the same checks as onNewIntent to the activity's current intent, so data that
     * launched the activity, or that processUri has not yet accepted, is tried again on every
     * resume.
     */
    override fun onResume(activity: Activity) {
        activity.intent.let { intent ->
            if (intent?.dataString != null) {
                LoggerImpl.dL("[UserEngagement] onResume::intent.getDataString : ${intent.dataString}")
                LoggerImpl.dR("[UserEngagement] onResume::intent.getDataString")
                intent.dataString?.let {
                    if (isValidDirectlinkScheme(it)) {
                        LoggerImpl.dL("UserEngagementLifecycle onResume, Directlink scheme data = ${getDirectlinkPayloadScheme(it)}")
                        if (UserEngagement.processUri(getDirectlinkPayloadScheme(it)) == true) {
                            intent.setData(null)
                        }
                    } else {
                        LoggerImpl.dL("UserEngagementLifecycle onResume, processUri data = $it")
                        if (UserEngagement.processUri(it) == true) {
                            intent.setData(null)
                        }
                    }
                }
            } else if (intent?.getStringExtra("action") != null) {
                LoggerImpl.dL("UserEngagementLifecycle onResume, intent action = ${intent.getStringExtra("action")}")
                LoggerImpl.dL("[UserEngagement] onResume::intent.getStringExtra(\"action\") :${intent.getStringExtra("action")}")
                LoggerImpl.dR("[UserEngagement] onResume::intent.getStringExtra(\"action\") :")
                val action = intent.getStringExtra("action")
                if (action != null && UserEngagement.processUri(action)) {
                    intent.removeExtra("action")
                }
            } else {
                LoggerImpl.d("[UserEngagement] onResume::intent has no value")
            }
        }
    }

    /**
     * handleEvents runs on every sign-in, before the standalone check.
     */
    override fun onSignIn(hiveAccount: HiveLifecycle.HiveAccount) {
        UserEngagement.handleEvents()

        // Standalone 모드에서 사용을 위한 UserEngagementListener 등록
        if (HiveLifecycle.isStandAlone) {
            // Assigning this listener replaces any listener set earlier; its callback ignores
            // every event.
            UserEngagement.engagementListener = object : HiveUserEngagement.UserEngagementListener {
                override fun onEngagement(
                    result: ResultAPI,
                    eventType: HiveUserEngagement.EventType,
                    eventState: HiveUserEngagement.EventState,
                    param: JSONObject?
                ) {
                    // 별도 처리 없음
                }
            }

            // standalone 에서 여기 들어와서 아래 코드를 쓰지 않으면 engagement 처리가 안됨.
            UserEngagement.setEngagementReady(true)
        }
    }

    /**
     * Readiness is reset on sign-out; a later sign-in sets it again only in standalone mode.
     */
    override fun onSignOut() {
        UserEngagement.setEngagementReady(false)
    }
}
