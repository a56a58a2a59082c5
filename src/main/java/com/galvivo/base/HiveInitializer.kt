/*
 * Runs at app startup through androidx.startup after HiveCoreInitializer. It registers the SDK
 * lifecycle listeners, makes HiveModuleManager discover each feature module, and then makes sure
 * an install referrer is stored. The referrer lookup only starts when auth.referrer is null or
 * blank. It runs in a background coroutine, so create returns before the lookup finishes.
 */
package com.galvivo.base

import android.content.Context
import android.util.Log
import androidx.startup.Initializer
import com.galvivo.HiveActivity
import com.galvivo.HiveSdkLifecycle
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.auth.AuthImpl
import com.galvivo.chat.ChatImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.datastore.DataStoreImpl
import com.galvivo.matchmaking.MatchMakingImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.social.SocialHiveImpl
import com.galvivo.socialv4.SocialV4Impl
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class HiveInitializer : Initializer<HiveInitializer> {
    internal val TAG: String = "HiveInitializer"

    override fun dependencies(): List<Class<out Initializer<*>>> {
        // Listing HiveCoreInitializer here makes the startup library run it before this create.
        return listOf(HiveCoreInitializer::class.java)
    }

    override fun create(context: Context): HiveInitializer {
        HiveActivity.registerHiveActivityLifecycleListeners(HiveSdkLifecycle)
        HiveLifecycle.registerHiveLifecycleListeners(HiveSdkLifecycle)
        //HiveModule Connect
        HiveModuleManager.discover(AuthImpl)
        HiveModuleManager.discover(AuthV4Impl)
        HiveModuleManager.discover(SocialHiveImpl)
        HiveModuleManager.discover(SocialV4Impl)
        HiveModuleManager.discover(DataStoreImpl)
        HiveModuleManager.discover(MatchMakingImpl)
        HiveModuleManager.discover(ChatImpl)

        Log.i(TAG, "$TAG  initialization successful")

        // Once a non-blank referrer is stored, later starts skip the lookup.
        if (Property.INSTANCE.getValue("auth.referrer").isNullOrBlank().not()) {
            Log.d(TAG, "Already have referrer.")
            return this
        }
        Log.d(TAG, "No referrer yet. Call playServiceReferrerStart()")
        // The scope is not kept anywhere, so nothing waits for this job or cancels it.
        CoroutineScope(context = Dispatchers.Default).launch {
            AnalyticsReferrerSender.playServiceReferrerStart(context) { referrer ->
                if (!referrer.isNullOrBlank()) {
                    Log.d(TAG, "Save referrer.")
                    Property.INSTANCE.setValue("auth.referrer", referrer)
                    // Both sent flags are reset to false along with each new referrer, and
                    // writeProperties then saves all three values.
                    Property.INSTANCE.setValue("auth.is_sent_referrer", "false")
                    Property.INSTANCE.setValue("auth.is_sent_referrer_to_third_party", "false")
                    Property.INSTANCE.writeProperties()
                }
            }
        }
        return this
    }
}
