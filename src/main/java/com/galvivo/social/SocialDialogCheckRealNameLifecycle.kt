/*
 * Shows a real-name check popup when the hosting activity is created and wires its two buttons to
 * the social dialog. Retry finishes the activity and reruns handleSocialRequestCheckRealNameScheme
 * with the same optionJsonData. Exit dismisses the social dialog, finishes the activity and calls
 * Android.finish(). On destroy, the popup is cancelled only when isCalledFinish is false.
 */
package com.galvivo.social

import android.app.Activity
import android.os.Bundle
import com.galvivo.base.Android
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

class SocialDialogCheckRealNameLifecycle(
    private val socialDialog: SocialDialog,
    private val optionJsonData: JSONObject
) : OnActivityLifecycle() {
    /**
     * Assigned only in onCreate, so an onDestroy call without a prior onCreate would throw when it
     * reads this property.
     */
    lateinit var checkNamePopupDialog: CheckNamePopupDialog

    override fun onCreate(act: Activity, savedInstanceState: Bundle?) {
        super.onCreate(act, savedInstanceState)

        checkNamePopupDialog = CheckNamePopupDialog(
            act,
            object : CheckNamePopupDialog.CheckNameListener {
                override fun onRetry() {
                    LoggerImpl.d("handleSocialRequestCheckRealNameScheme, onRetry()")
                    act.finish()
                    socialDialog.handleSocialRequestCheckRealNameScheme(optionJsonData)
                }

                override fun onExit() {
                    LoggerImpl.d("handleSocialRequestCheckRealNameScheme, onExit()")
                    socialDialog.dismiss()
                    act.finish()
                    Android.finish()
                }
            }
        )

        checkNamePopupDialog.show()
    }

    override fun onDestroy(act: Activity) {
        if (!isCalledFinish) {
            checkNamePopupDialog.cancel()
        }

        super.onDestroy(act)
    }
}
