/*
 * Adapts a device-check callback to a coroutine, resuming with the failing result itself or, on
 * any non-failure, with a new ResultAPI().
 */
package com.galvivo.authv4

import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class DeviceManagementCallback(private val cont: CancellableContinuation<ResultAPI?>) :
    (ResultAPI) -> Unit {
    override fun invoke(checkDeviceResult: ResultAPI) {
        LoggerImpl.d("checkDeviceResult: $checkDeviceResult")

        if (checkDeviceResult.isFailure) {
            // Both branches check this, so a second call, or one after cancellation, does not
            // resume again.
            if (cont.isActive) {
                cont.resume(checkDeviceResult)
            }
        } else {
            if (cont.isActive) {
                cont.resume(ResultAPI())
            }
        }
    }
}
