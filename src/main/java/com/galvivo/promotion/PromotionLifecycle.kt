package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import com.galvivo.HiveActivity
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.OnActivityLifecycle

/**
 * Bridges the SDK and activity lifecycles to PromotionImpl; creating the instance registers it with
 * both. After setup the promotion data is loaded once; a network that comes back loads the news
 * navigation if it never loaded.
 */
internal class PromotionLifecycle : OnActivityLifecycle(), HiveLifecycle.HiveLifecycleListener {

    init {
        HiveLifecycle.registerHiveLifecycleListeners(this)
        HiveActivity.registerHiveActivityLifecycleListeners(this)
    }

    override fun onSetupFinished() {
        PromotionImpl.initialize()
        PromotionImpl.updatePromotionData()
    }

    override fun onNetworkAvailable(isAvailable: Boolean) {
        PromotionImpl.onNetworkAvailable(isAvailable)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        PromotionImpl.onActivityResult(activity, requestCode, resultCode, data)
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        PromotionImpl.onConfigurationChanged(activity, newConfig)
    }
}
