/*
 * Builds an open event that carries isWarm, which defaults to true when the caller passes no
 * value.
 */
package com.drabeza.faster.sdk.analytics.builders.event

class OpenEventBuilder(
    isWarm: Boolean = true
) : EventBuilder(type = TYPE, revision = REVISION) {

    private companion object {
        const val TYPE = "open"
        const val REVISION = 0
    }

    init {
        dimension(IS_WARM, isWarm)
    }
}
