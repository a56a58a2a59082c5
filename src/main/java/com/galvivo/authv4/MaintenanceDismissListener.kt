/*
 * Reports the end of a maintenance dialog to the caller's maintenance listener on the main looper.
 * A plain dismiss forwards the result given at construction. A button dismiss builds a new result
 * from the action taken. Either way the callback is logged and receives the captured maintenance
 * list.
 */
package com.galvivo.authv4

import android.content.DialogInterface
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.logger.LoggerImpl
import java.util.ArrayList

internal class MaintenanceDismissListener(
    private val fApiName: String,
    private val resultApi: ResultAPI,
    private val listener: AuthV4.AuthV4MaintenanceListener,
    private val maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>
) : MaintenanceDialog.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        // Posting ensures the listener is called on the main thread, whichever thread the dialog
        // dismisses from.
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
            listener.onAuthV4Maintenance(resultApi, maintenanceInfoList)
        }
    }
    override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceDialog.MaintenanceActionType) {
        AuthV4Impl.mainLooperHandler.post {
            // For example, EXIT yields error code -17 with AuthV4MaintenanceActionExit_DoExit.
            // Only DONE gives 0 with a code lacking the DoExit suffix. Any action outside the four
            // listed falls back to -17 with the default DoExit code.
            val result = when (buttonAction) {
                MaintenanceDialog.MaintenanceActionType.TIMEOVER -> ResultAPI(
                    -17,
                    ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit,
                    ""
                )
                MaintenanceDialog.MaintenanceActionType.OPEN_URL -> ResultAPI(
                    -17,
                    ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit,
                    ""
                )
                MaintenanceDialog.MaintenanceActionType.EXIT -> ResultAPI(
                    -17,
                    ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit,
                    ""
                )
                MaintenanceDialog.MaintenanceActionType.DONE -> ResultAPI(
                    0,
                    ResultAPI.Code.AuthV4MaintenanceActionDone,
                    ""
                )
                else -> ResultAPI(
                    -17,
                    ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit,
                    ""
                )
            }
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener.onAuthV4Maintenance(result, maintenanceInfoList)
        }
    }
}
