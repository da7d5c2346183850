/*
 * Runs one full send of the persistent queue on the IO dispatcher inside the SDK scope and passes
 * the resulting state to a callback.
 */
package com.drabeza.faster.sdk.analytics.worker.request

import android.content.Context
import com.drabeza.faster.sdk.analytics.FasterAnalytics
import com.drabeza.faster.sdk.analytics.worker.request.RequestWorker.ExecutionState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Sends the queue once, off the main thread, and reports how it went.
 */
internal class RequestAsyncTask(private val context: Context) {
    private var onFinish: ((ExecutionState) -> Unit)? = null
    private var job: Job? = null

    fun onFinish(block: (ExecutionState) -> Unit) {
        onFinish = block
    }

    fun execute() {
        job = FasterAnalytics.fasterScope.launch(Dispatchers.IO) {
            // Any exception thrown while building the worker or sending becomes FAILURE, so the
            // callback still runs, and it runs on an IO thread.
            val state = runCatching { RequestWorkerFactory.create(context.applicationContext).sendAllRequestFromQueue() }
                .getOrDefault(ExecutionState.FAILURE)
            onFinish?.invoke(state)
        }
    }

    fun stop() {
        job?.cancel()
    }
}
