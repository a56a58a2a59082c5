/*
 * Runs a maintenance countdown in seconds, seeded from the model's remainingTime and exposed
 * read-only as LiveData. updateRemainingTime starts a coroutine in viewModelScope that recomputes
 * the value each second from a fixed deadline, so delay drift does not accumulate.
 */
package com.galvivo.auth

import android.os.SystemClock
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class MaintenanceViewModel(
    val maintenanceModel: MaintenanceDialog.MaintenanceModel
) : ViewModel() {

    class Factory(private val initMaintenanceModel: MaintenanceDialog.MaintenanceModel) :
        ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(
            modelClass: Class<T>,
            extras: CreationExtras
        ): T = if (modelClass.isAssignableFrom(MaintenanceViewModel::class.java))
            /**
             * Any other requested class throws instead.
             */
            MaintenanceViewModel(initMaintenanceModel) as T
        else
            throw IllegalArgumentException("Unknown class $modelClass")
    }

    private val _remainingTime = MutableLiveData<Int>()
    val remainingTime: LiveData<Int>
        get() = _remainingTime

    init {
        _remainingTime.value = maintenanceModel.remainingTime
    }

    fun updateRemainingTime() {
        viewModelScope.launch {
            try {
                val startTime = SystemClock.elapsedRealtime()
                // Remaining time is in seconds; the deadline is kept in elapsed-realtime millis.
                val endTime = startTime + (checkNotNull(_remainingTime.value).toLong() * 1000)

                // Stops only after the value turns negative, so a start of 2 posts roughly 1, 0,
                // -1 and then exits.
                while (checkNotNull(_remainingTime.value) >= 0) {
                    delay(1000)
                    val currentTime = SystemClock.elapsedRealtime()
                    val remainingMillis = endTime - currentTime
                    // For example, 1998 ms left gives 1.998 and rounds to 2.
                    val roundedSeconds = remainingMillis / 1000.0
                    _remainingTime.value = roundedSeconds.roundToInt()
                }
            } catch (e: Throwable) {
                // A null value failing checkNotNull lands here, ending the countdown with a logged
                // warning.
                LoggerImpl.w("[MaintenanceViewModel] updateRemainingTime() exception: ${e.message}")
            }
        }
    }
}
