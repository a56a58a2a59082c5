/*
 * Hosts one of two views in an activity, chosen by subpath. The inquiry and my-inquiry subpaths
 * get an AuthSocialView; any other subpath gets a SocialDialog loaded from SocialHiveImpl's URL
 * for that subpath. Both report through a HiveSocialDialogListener, which forwards the result and
 * finishes the activity. Back presses go to whichever view exists, and on destroy both are
 * dismissed unless finish was called.
 */
package com.galvivo.social

import android.app.Activity
import android.os.Bundle
import com.galvivo.SocialHive
import com.galvivo.auth.AuthSocialView
import com.galvivo.ui.OnActivityLifecycle

class HiveSocialDialogLifecycle constructor(
    private val subpath: String,
    private val listener: SocialHive.ShowHiveDialogDataListener
    ) : OnActivityLifecycle() {

    var authSocialView: AuthSocialView? = null
    var dialog: SocialDialog? = null

    /**
     * The dialog takes priority; when neither view was created, the back press returns true.
     */
    override fun onBackPressed(): Boolean {
        return if(dialog != null){
            dialog?.onBackPressed() ?: true
        }else{
            authSocialView?.onBackPressed() ?: true
        }
    }
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        val dialogListener = HiveSocialDialogListener(listener, activity)
        if(subpath == SocialHive.HiveDialogType.MYINQUIRY.value || subpath == SocialHive.HiveDialogType.INQUIRY.value)
        {
            authSocialView = AuthSocialView(activity, subpath, dialogListener)
            authSocialView?.show()
        }else {
            dialog = SocialDialog(
                activity,
                SocialHiveImpl.getUrlWithSubpath(subpath),
                true,
                dialogListener
            )
            dialog?.show()
        }
    }

    override fun onDestroy(activity: Activity) {
        if(!isCalledFinish()) {
            dialog?.dismiss()
            authSocialView?.dismiss()
        }
        super.onDestroy(activity)
    }
}
