/*
 * Checks an event's dimension values before passing the event to the event service. If any value
 * is not a Boolean, Number or String, an error is logged and the event is not registered.
 */
package com.drabeza.faster.sdk.analytics

import com.drabeza.faster.sdk.analytics.logger.FasterAnalyticsLogger
import com.drabeza.faster.sdk.analytics.model.Event
import com.drabeza.faster.sdk.analytics.service.AnalyticsService

class FasterEvent(private val analytics: AnalyticsService) {

    fun register(event: Event) {
        val isValid = event.dimensions.values.distinct()
            .map { va -> va !is Boolean && va !is Number && va !is String }
            .distinct()
            .contains(true).not()
        if (isValid) {
            analytics.eventService.register(event)
        } else {
            FasterAnalyticsLogger.error("Unsupported event dimensions, only bool, number or string are permitted")
        }
    }

}
