/*
 * Runs the GET request for a push action URL in the background and reports the outcome to
 * WorkManager.
 */
package com.galvivo.push.action

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.galvivo.core.Network
import com.galvivo.core.Request

class PushActionWorker(context: Context, workerParams: WorkerParameters) :
	Worker(context, workerParams) {
	override fun doWork(): Result {
		val url = inputData.getString("actionUrl")

		if (url.isNullOrEmpty()) {
			return Result.failure()
		}

		// The call blocks this worker thread, and a failed response returns failure, so
		// WorkManager does not retry it.
		val response = Network.sync(Request(url, Request.MethodType.GET))

		return if (response.isSuccess) {
			Result.success()
		} else {
			Result.failure()
		}
	}
}
