/*
 * Hosts the logout social dialog in an activity: onCreate builds it with a listener that finishes
 * this activity, back presses go to the dialog, and onDestroy dismisses it unless isCalledFinish
 * is set.
 */
package com.galvivo.auth

import android.app.Activity
import android.os.Bundle

import com.galvivo.auth.AuthDataInterface.AuthLogoutListener
import com.galvivo.social.SocialDialog
import com.galvivo.ui.OnActivityLifecycle

internal class LogoutLifecycle(private val fApiName:String, private val listener: AuthLogoutListener) : OnActivityLifecycle() {
    /**
     * Assigned in onCreate, so any earlier access throws.
     */
    lateinit var socialDialog: SocialDialog
    override fun onBackPressed(): Boolean {
        return socialDialog.onBackPressed()
    }
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        socialDialog = SocialDialog.logout(activity, LogoutDataListener(fApiName, listener, activity))
        socialDialog.show()
    }
    override fun onDestroy(activity: Activity) {
        if(!isCalledFinish) socialDialog.dismiss()
        super.onDestroy(activity)
    }
}
