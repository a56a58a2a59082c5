/*
 * Builds a fullscreen or banner web view inside a newly launched HiveUiActivity. Each constructor
 * stores a factory for the view. show hands HiveUiActivity.launch a lifecycle listener whose
 * onCreate calls that factory with the hosting activity and the stored close listener.
 */
package com.galvivo.ui.common

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.common.model.HiveCustomViewBannerData
import com.galvivo.ui.common.model.HiveFullscreenViewData
import com.galvivo.ui.common.model.OnClosedListener
import com.galvivo.ui.common.view.HiveCustomViewBanner
import com.galvivo.ui.common.view.HiveFullscreenView

/**
 * Shows a web page in its own HiveUiActivity: HiveUi(activity, data).addOnClosedListener(l).show().
 */
class HiveUi private constructor(
    private val activity: Activity,
    private val createView: (Activity, OnClosedListener?) -> View
) {
    private var onClosedListener: OnClosedListener? = null

    /**
     * The view is not built here: the lambda waits until the hosting activity exists, so the
     * view's context is that activity, not the caller's.
     */
    constructor(activity: Activity, data: HiveFullscreenViewData) :
            this(activity, { host, listener -> HiveFullscreenView(host, data, listener) })

    internal constructor(activity: Activity, data: HiveCustomViewBannerData) :
            this(activity, { host, listener -> HiveCustomViewBanner(host, data, listener) })

    /** Told when the user closes the view. */
    fun addOnClosedListener(listener: OnClosedListener): HiveUi {
        // A later call replaces the earlier listener; only one is kept.
        onClosedListener = listener
        return this
    }

    fun show() {
        HiveUiActivity.launch(activity, object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                // onClosedListener is read when onCreate runs, not when show is called.
                activity.setContentView(createView(activity, onClosedListener))
            }
        })
    }
}
