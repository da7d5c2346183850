/*
 * Runs a RequestAsyncTask as a JobScheduler job and reports its outcome through jobFinished,
 * asking for a reschedule only after FAILURE.
 */
package com.drabeza.faster.sdk.analytics.worker.request

import android.app.job.JobParameters
import android.app.job.JobService
import com.drabeza.faster.sdk.analytics.logger.FasterAnalyticsLogger
import com.drabeza.faster.sdk.analytics.worker.request.RequestWorker.ExecutionState

class RequestJobService : JobService() {

    /**
     * Kept so onStopJob can stop the task that is running.
     */
    private var requestAsyncTask: RequestAsyncTask? = null

    override fun onStopJob(params: JobParameters?): Boolean {
        requestAsyncTask?.stop()
        // Returning false means a job the system stops is not retried.
        return false
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        requestAsyncTask = RequestAsyncTask(this).apply {
            onFinish { executionState ->
                val wantsReschedule = when (executionState) {
                    ExecutionState.SUCCESS -> {
                        FasterAnalyticsLogger.debug("Job Scheduler: Unscheduled job")
                        false
                    }
                    ExecutionState.FAILURE ->
                        true
                }
                jobFinished(params, wantsReschedule)
            }

            execute()
        }

        // Returning true keeps the job active until jobFinished is called from onFinish.
        return true
    }

}
