/*
 * Wraps a permission view data listener, normalizing its result codes and logging each callback
 * before forwarding it to the wrapped listener.
 */
package com.galvivo.auth

import com.galvivo.AuthV4
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

internal class PermissionViewDataLogger(private val fApiName: String,
                                        private val listener: Permission.PermissionViewDataListener
) : Permission.PermissionViewDataListener {

    override fun onPermissionViewData(result: ResultAPI, data: Permission.PermissionViewData?) {
        var resultApi = result
        // Both skip codes become AuthSkipPermissionView, and both in-progress codes become
        // AuthInProgressRequestPermissionViewData, each with 0 as the first value; any other
        // result passes through unchanged.
        if (result.code === ResultAPI.Code.AuthSkipPermissionView || result.code === ResultAPI.Code.AuthV4SkipPermissionView) {
            resultApi = ResultAPI(0, ResultAPI.Code.AuthSkipPermissionView)
        } else if (result.code === ResultAPI.Code.AuthInProgressRequestPermissionViewData || result.code === ResultAPI.Code.AuthV4InProgress) {
            resultApi = ResultAPI(0, ResultAPI.Code.AuthInProgressRequestPermissionViewData)
        }

        // A null data appends nothing to the logged text.
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "$resultApi${data ?: ""}")
        listener.onPermissionViewData(resultApi, data)
    }
}
