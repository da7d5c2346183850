package com.drabeza.faster.sdk.analytics.worker.request

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import com.drabeza.faster.sdk.analytics.logger.FasterAnalyticsLogger

/**
 * Schedules [RequestJobService] to send the queue while the app is in background, once a network
 * is available.
 */
object RequestJobScheduler {
    private const val JOB_ID = 0x0FA57E12

    fun schedule(context: Context) {
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return
        val job = JobInfo.Builder(JOB_ID, ComponentName(context, RequestJobService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .build()
        if (scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS) {
            FasterAnalyticsLogger.debug("Job Scheduler: Scheduled job")
        }
    }
}
