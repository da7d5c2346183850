/*
 * Exposes the analytics device service for reading the device, editing its property map and push
 * token, and subscribing to create and update callbacks. Each edit hands get a lambda that passes
 * a modified copy to update and returns the device it received.
 */
package com.drabeza.faster.sdk.analytics

import com.drabeza.faster.sdk.analytics.logger.FasterAnalyticsLogger
import com.drabeza.faster.sdk.analytics.model.Device
import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import kotlinx.coroutines.Job

class FasterDevice(private val analytics: AnalyticsService) {

    fun get() = analytics.deviceService.get()

    /**
     * These typed overloads limit values to Boolean, Number or String at compile time, so the
     * private writer does no runtime check.
     */
    fun putProperty(key: String, value: Boolean) = safelyPutProperty(key, value)

    fun putProperty(key: String, value: Number) = safelyPutProperty(key, value)

    fun putProperty(key: String, value: String) = safelyPutProperty(key, value)

    /**
     * Incoming keys win, so {a=1} plus {a=2, b=x} gives {a=2, b=x}, and the merged map is then
     * validated as a whole. Nothing happens if get() returns null.
     */
    fun putProperties(deviceProperties: Map<String, Any>) {
        analytics.deviceService.get()?.let {
            updateProperties(it.properties + deviceProperties)
        }
    }

    fun removeProperty(key: String) {
        analytics.deviceService.get { device ->
            analytics.deviceService.update(
                device.copy(
                    properties = device.properties - key
                )
            )
            device
        }
    }

    fun updateProperties(
        deviceProperties: Map<String, Any>
    ) {
        // An empty map counts as valid. For {a=1, b=listOf()} the flags are [false, true], so
        // nothing is stored and an error is logged.
        val isValid = deviceProperties.values.distinct()
            .map { va -> va !is Boolean && va !is Number && va !is String }
            .distinct()
            .contains(true).not()
        if (isValid) {
            // Replaces the whole map, dropping any key absent from the argument.
            analytics.deviceService.get { device ->
                analytics.deviceService.update(
                    device.copy(
                        properties = deviceProperties
                    )
                )
                device
            }
        } else {
            FasterAnalyticsLogger.error("Unsupported device property, only bool, number or string are permitted")
        }
    }

    fun updatePushToken(
        pushToken: String
    ) {
        analytics.deviceService.get { device ->
            analytics.deviceService.update(
                device.copy(
                    pushToken = pushToken
                )
            )
            device
        }
    }

    fun onCreate(block: (device: Device) -> Unit): Job = analytics.deviceService.onCreate(block)

    fun onUpdate(block: (device: Device) -> Unit): Job = analytics.deviceService.onUpdate(block)

    private fun safelyPutProperty(key: String, value: Any) {
        analytics.deviceService.get { device ->
            analytics.deviceService.update(
                device.copy(
                    properties = device.properties + (key to value)
                )
            )
            device
        }
    }

}
