/*
 * Reacts to the maintenance dialog shown during agreement handling. A plain dismissal continues
 * agreement processing with the stored response and continuation. A dismissal through a button
 * reports onMaintenanceFail and resumes the waiting caller with false.
 */
package com.galvivo.authv4

import android.content.DialogInterface
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.protocol.provision.GetAgreement
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class AgreementMaintenanceDismissListener(
    private val responseProvisionGetAgreement : GetAgreement.GetAgreementResponse,
    private val cont: CancellableContinuation<Boolean>
) : MaintenanceDialog.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface) {
        AuthV4Impl.processAgreement(responseProvisionGetAgreement, cont)
    }

    override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceDialog.MaintenanceActionType) {
        AuthV4Impl.onMaintenanceFail(buttonAction)
        if(cont.isActive) cont.resume(false)
    }
}
