/*
 * Activity lifecycle hooks that host a Hive dialog inside an activity. On create, MYINQUIRY and
 * INQUIRY open an AuthSocialView without the URL or additional info, and every other type opens a
 * SocialDialog on the URL. Both views report through one InternalShowHiveDialogDataListener that
 * wraps the optional listeners with the activity. Back presses go to whichever view exists, and
 * destroy dismisses it unless finish was already called.
 */
package com.galvivo.social

import android.app.Activity
import android.os.Bundle
import com.galvivo.SocialHive
import com.galvivo.auth.AuthSocialView
import com.galvivo.ui.OnActivityLifecycle

class HiveDialogLifecycle(
    private val hiveDialogType: SocialHive.HiveDialogType,
    private val url: String,
    private val additionalInfo: String?,
    private val resultListener: SocialHive.ShowHiveDialogListener?,
    private val dataListener: SocialHive.ShowHiveDialogDataListener?
) : OnActivityLifecycle() {
    var dialog: SocialDialog? = null
    var authSocialView: AuthSocialView? = null

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        val listener = InternalShowHiveDialogDataListener(resultListener, dataListener, activity)

        when (hiveDialogType) {
            SocialHive.HiveDialogType.MYINQUIRY,
            SocialHive.HiveDialogType.INQUIRY -> {
                authSocialView = AuthSocialView(activity, hiveDialogType.value, "", listener)
                authSocialView?.show()
            }

            else -> {
                dialog = SocialDialog(activity, url, hiveDialogType, additionalInfo, true, listener)
                dialog?.show()
            }
        }
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish()) {
            dialog?.dismiss()
            authSocialView?.dismiss()
        }
        super.onDestroy(activity)
    }

    override fun onBackPressed(): Boolean {
        dialog?.let {
            return it.onBackPressed()
        }

        authSocialView?.let {
            return it.onBackPressed()
        }

        // With neither view created, back presses return true.
        return true
    }
}
