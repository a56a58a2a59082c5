/*
 * Ends a wait on a blocked-country dialog. A plain dismissal resumes the continuation with true. A
 * button dismissal first reports onMaintenanceFail, then resumes with false, and isActive keeps
 * either path from resuming twice.
 */
package com.galvivo.authv4

import android.content.DialogInterface
import com.galvivo.auth.MaintenanceDialog
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class BlockedCountryDismissListener(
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
