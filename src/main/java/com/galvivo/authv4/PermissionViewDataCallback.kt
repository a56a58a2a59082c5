/*
 * Wraps a permission-view listener so that older or alternate result codes reach it as their
 * AuthV4 equivalents, logging each callback on the way.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

internal class PermissionViewDataCallback(private val fApiName: String, private val listener: Permission.PermissionViewDataListener) : Permission.PermissionViewDataListener {

    override fun onPermissionViewData(result: ResultAPI, data: Permission.PermissionViewData?) {
        var checkedCodeResult = result
        when (result.code) {
            // For example, AuthSkipPermissionView arrives as ResultAPI(0,
            // AuthV4SkipPermissionView); the original errorCode and message are not kept, and any
            // other code passes through unchanged.
            ResultAPI.Code.AuthSkipPermissionView, ResultAPI.Code.AuthV4SkipPermissionView ->
                checkedCodeResult = ResultAPI(0, ResultAPI.Code.AuthV4SkipPermissionView)
            ResultAPI.Code.AuthInProgressRequestPermissionViewData, ResultAPI.Code.AuthV4InProgress ->
                checkedCodeResult = ResultAPI(0, ResultAPI.Code.AuthV4InProgress)
            else -> {}
        }
        // Logs the mapped result with its data.
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "$checkedCodeResult$data")

        listener.onPermissionViewData(checkedCodeResult, data)
    }
}
