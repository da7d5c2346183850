package com.drabeza.faster.sdk.billing.integration.google.playstore.utils

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Starts block in context from code that cannot suspend, such as billing client callbacks.
 */
internal fun launchCoroutine(context: CoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
    CoroutineScope(context).launch(block = block)

@JvmName("launchCoroutineIn")
internal fun CoroutineContext.launchCoroutine(block: suspend CoroutineScope.() -> Unit): Job =
    launchCoroutine(this, block)
