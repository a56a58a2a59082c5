/*
 * Shows a SocialDialog for a given URL inside an activity's lifecycle. onCreate builds and shows
 * it with a GuestApiDialogListener, which finishes the activity once a result arrives. Back
 * presses go to the dialog, and onDestroy dismisses it only when finish was not called.
 */
package com.galvivo.social

import android.app.Activity
import android.os.Bundle
import com.galvivo.SocialHive
import com.galvivo.ui.OnActivityLifecycle

class GuestApiDialogLifecycle(
    private val url: String,
    private val listener: SocialHive.ShowHiveDialogDataListener
) : OnActivityLifecycle() {

    /**
     * Assigned only in onCreate, so a back press that arrives before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dialog: SocialDialog

    override fun onBackPressed(): Boolean {
        return dialog.onBackPressed()
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        val dialogListener = GuestApiDialogListener(listener, activity)
        dialog = SocialDialog(activity, url, false, SocialHiveImpl.isClear, dialogListener)
        dialog.show()
    }
    override fun onDestroy(activity: Activity) {
        if(!isCalledFinish())
            dialog.dismiss()

        super.onDestroy(activity)
    }
}
