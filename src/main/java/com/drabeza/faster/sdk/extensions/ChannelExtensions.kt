package com.drabeza.faster.sdk.extensions

import com.drabeza.faster.sdk.FasterCoroutines
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Calls [block] for every element received, on [context], until the returned Job is cancelled.
 */
fun <T> Channel<T>.subscribe(block: (T) -> Unit, context: CoroutineContext): Job =
    FasterCoroutines.scope.launch(context) {
        for (element in this@subscribe) block(element)
    }
