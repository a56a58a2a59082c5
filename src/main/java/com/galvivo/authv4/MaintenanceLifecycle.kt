/*
 * Shows the maintenance notice at index as a dialog tied to an activity lifecycle. onCreate builds
 * the dialog with a MaintenanceFinishListener carrying the list, index and outer listener so later
 * notices can follow. It shows the dialog, then calls requestNoticePopupSettleBill with that
 * notice's type. Configuration changes are passed to the dialog, and onDestroy dismisses it unless
 * isCalledFinish is set. The index must lie within the list, or indexing throws.
 */
package com.galvivo.authv4

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.ui.OnActivityLifecycle
import java.util.ArrayList

internal class MaintenanceLifecycle(
    private val maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>,
    private val index: Int,
    private val listener: MaintenanceDialog.OnDismissListener
) : OnActivityLifecycle() {
    /**
     * Assigned in onCreate; a configuration change or destroy reaching it earlier throws for an
     * uninitialized lateinit.
     */
    lateinit var dialog: MaintenanceDialog
    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        super.onConfigurationChanged(activity, newConfig)
        dialog.onConfigurationChanged(activity, newConfig)
    }
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        dialog = MaintenanceDialog(
            activity,
            AuthV4Impl.getMaintenanceModel(
                maintenanceInfoList[index],
                "",
                MaintenanceDialog.MaintenanceDialogType.DEFAULT
            ),
            MaintenanceFinishListener(
                activity = activity,
                maintenanceInfoList = maintenanceInfoList,
                index = index,
                listener = listener
            )
        )
        dialog.show()
        AuthV4Impl.requestNoticePopupSettleBill(maintenanceInfoList[index].type)
    }
    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) dialog.dismiss()
        super.onDestroy(activity)
    }
}
