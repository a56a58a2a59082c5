/*
 * Declares the promotion module that starts the in-app review flow on a given activity.
 */
package com.galvivo.module.interfaces.promotion

import android.app.Activity
import com.galvivo.module.HiveModule

interface GoogleInAppReview : HiveModule {
    override fun getHiveModuleName(): String = GoogleInAppReview::class.java.name

    fun launchReviewFlow(activity: Activity)
}
