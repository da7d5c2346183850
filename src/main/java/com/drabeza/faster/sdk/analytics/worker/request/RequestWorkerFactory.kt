/*
 * Builds the request worker from shared instances: the persistent queue, the lifecycle service,
 * the NTP service and the v1 HTTP client, with Moshi taken from the analytics service.
 */
package com.drabeza.faster.sdk.analytics.worker.request

import android.content.Context
import com.drabeza.faster.sdk.FasterCoroutines
import com.drabeza.faster.sdk.analytics.lifecycle.LifecycleService
import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import com.drabeza.faster.sdk.analytics.service.queue.PersistentRequestQueue
import com.drabeza.faster.sdk.services.http.HttpConfiguration
import com.drabeza.faster.sdk.services.http.v1.OkHttpClient
import com.drabeza.faster.sdk.services.ntp.TrueTimeNtpService
import com.drabeza.faster.sdk.util.DispatcherProvider

/**
 * Builds the shared RequestWorker with the v1 HTTP client (gzip + signing), NTP and the queue.
 */
internal object RequestWorkerFactory {
    /**
     * The defaults are evaluated on each call, so a new FasterCoroutines and HttpConfiguration are
     * built every time. The queue is built from the given context, which RequestAsyncTask passes
     * as the application context.
     */
    fun create(
        context: Context,
        dispatcherProvider: DispatcherProvider = FasterCoroutines().dispatcherProvider,
        httpConfiguration: HttpConfiguration = HttpConfiguration(),
        persistentRequestQueue: PersistentRequestQueue = PersistentRequestQueue.getInstance(context)
    ): RequestWorker = RequestWorker.getInstance(
        context = context,
        persistentRequestQueue = persistentRequestQueue,
        lifecycleService = LifecycleService.getInstance(dispatcherProvider),
        ntpService = TrueTimeNtpService.getInstance(dispatcherProvider),
        okHttpClient = OkHttpClient.getInstance(context, httpConfiguration, moshi = AnalyticsService.moshi)
    )
}
