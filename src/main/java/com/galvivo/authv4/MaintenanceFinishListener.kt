/*
 * Chains maintenance notices. Each dismiss finishes the activity that showed one notice. It then
 * either posts the runnable for the notice at index + 1 or, after the last notice, passes the
 * dismiss to the wrapped listener. A button dismiss skips any remaining notices and is passed on
 * at once.
 */
package com.galvivo.authv4

import android.app.Activity
import android.content.DialogInterface
import com.galvivo.AuthV4
import com.galvivo.auth.MaintenanceDialog
import java.util.ArrayList

internal class MaintenanceFinishListener(
    private val activity: Activity,
    private val maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>,
    private val index: Int,
    private val listener: MaintenanceDialog.OnDismissListener
) : MaintenanceDialog.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        activity.finish()
        // Show the next maintenance notice, if any, before reporting the dismissal
        when {
            // With three notices, index 1 posts index 2, while index 2 is last since 3 > 3 is
            // false.
            maintenanceInfoList.size > index + 1 -> AuthV4Impl.mainLooperHandler.post(AuthV4Impl.createMaintenanceRunnable(index + 1, maintenanceInfoList, listener))
            else -> listener.onDismiss(dialog)
        }
    }
    override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceDialog.MaintenanceActionType) {
        activity.finish()
        listener.onDismissWithButtonAction(dialog, buttonAction)
    }
}
