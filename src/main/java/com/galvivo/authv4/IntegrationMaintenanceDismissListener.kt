/*
 * Unblocks a caller suspended on an integration maintenance dialog. Closing it plainly resumes
 * with true. Closing it through a button calls onMaintenanceFail before resuming with false, each
 * only while the continuation is active.
 */
package com.galvivo.authv4

import android.content.DialogInterface
import com.galvivo.auth.MaintenanceDialog
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class IntegrationMaintenanceDismissListener(
    private val cont: CancellableContinuation<Boolean>
) : MaintenanceDialog.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface) {
        if(cont.isActive) cont.resume(true)
    }

    override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceDialog.MaintenanceActionType) {
        AuthV4Impl.onMaintenanceFail(buttonAction)
        if(cont.isActive) cont.resume(false)
    }
}
