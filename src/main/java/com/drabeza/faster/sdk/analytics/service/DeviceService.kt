/*
 * Collects the device's OS, hardware, app, id, carrier and locale fields into a DeviceData
 * snapshot, keeps it in DeviceStore, and mirrors it to the analytics server through the persistent
 * request queue. create stores a fresh snapshot, notifies create subscribers and queues a create
 * request together with a newly created session. refresh re-collects the snapshot and passes real
 * changes to update, which stores the snapshot, notifies update subscribers and queues an update
 * request. refresh does nothing until a snapshot has been stored, so create has to run first.
 */
package com.drabeza.faster.sdk.analytics.service

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import com.drabeza.faster.sdk.analytics.FasterAnalytics
import com.drabeza.faster.sdk.analytics.cloud.CloudService
import com.drabeza.faster.sdk.analytics.lifecycle.LifecycleService
import com.drabeza.faster.sdk.analytics.model.Device
import com.drabeza.faster.sdk.analytics.model.DeviceData
import com.drabeza.faster.sdk.analytics.model.Session
import com.drabeza.faster.sdk.analytics.model.requests.CreateDeviceRequestBody
import com.drabeza.faster.sdk.analytics.model.requests.FasterAnalyticsServerAPI
import com.drabeza.faster.sdk.analytics.model.requests.UpdateDeviceRequestBody
import com.drabeza.faster.sdk.analytics.persistence.DeviceStore
import com.drabeza.faster.sdk.analytics.service.queue.PersistentRequestQueue
import com.drabeza.faster.sdk.extensions.advertisingId
import com.drabeza.faster.sdk.extensions.androidId
import com.drabeza.faster.sdk.extensions.getCarrier
import com.drabeza.faster.sdk.extensions.getVersionCode
import com.drabeza.faster.sdk.extensions.packageInfo
import com.drabeza.faster.sdk.extensions.subscribe
import com.drabeza.faster.sdk.extensions.systemLanguage
import com.drabeza.faster.sdk.extensions.systemTimezone
import com.drabeza.faster.sdk.services.http.v1.Request
import com.drabeza.faster.sdk.services.http.v1.RequestPriority
import com.drabeza.faster.sdk.services.ntp.NtpService
import com.drabeza.faster.sdk.util.DispatcherProvider
import java.time.Clock
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Service class that holds a reference to Device model and stores its updates on DeviceStore.
 */
internal class DeviceService(
    private val lifecycleService: LifecycleService,
    private val context: Context,
    private val deviceStore: DeviceStore,
    private val sessionService: SessionService,
    private val cloudService: CloudService,
    private val ntpService: NtpService,
    private val queue: PersistentRequestQueue,
    private val dispatcherProvider: DispatcherProvider,
    private val clock: Clock = Clock.systemDefaultZone()
) {
    /**
     * Conflated channels keep only the newest unreceived device, so a slow subscriber may skip
     * intermediate states and see only the latest one.
     */
    private val onCreateChannel = Channel<Device>(Channel.CONFLATED)
    private val onUpdateChannel = Channel<Device>(Channel.CONFLATED)

    fun create(trackInstall: Boolean): Device {
        return newInstance()
            .also {
                // The store is written before subscribers are notified, so a create subscriber
                // that reads the store finds the new data.
                deviceStore.data = DeviceData(it)
                FasterAnalytics.fasterScope.launch { onCreateChannel.send(it) }
            }
            .also {
                // Each create call also creates a session with remotelyPersisted = true; that
                // session's id, user id, geo point and properties travel in the same create
                // request.
                queue.add(
                    buildCreateDeviceRequest(
                        device = it,
                        session = sessionService.create(remotelyPersisted = true),
                        trackInstall = trackInstall,
                        createdInBackground = lifecycleService.isInBackground(),
                        localTimestamp = Date(clock.millis()),
                        ntpLocalTimestamp = ntpService.now()
                    )
                )
            }
    }

    fun refresh(): Boolean {
        val id = deviceStore.id
        val isNewInstall = deviceStore.isNewInstall
        // With no stored data, refresh makes no changes and returns false.
        val oldData = deviceStore.data ?: return false
        // The push token and properties are copied from the stored data, so only the collected
        // fields can make the snapshots differ. For example, a timezone change makes refresh
        // return true, while a push token that differs from the stored one is never picked up
        // here.
        val currentData = collectDeviceData().copy(pushToken = oldData.pushToken, properties = oldData.properties)

        return if (oldData != currentData) {
            update(Device(id, currentData, isNewInstall))
            true
        } else {
            false
        }
    }

    /**
     * A non-null block may replace the stored device, and when it returns null the stored device
     * is returned instead. What block returns is not written back to the store. Returns null when
     * the store holds no device.
     */
    fun get(block: ((Device) -> Device?)? = null): Device? {
        return deviceStore.getDevice()?.let { if (block != null) block(it) ?: it else it }
    }

    fun update(device: Device) {
        val newData = DeviceData(device)
        // An update whose DeviceData equals the stored data is a no-op: it stores nothing,
        // notifies no subscriber and queues no request.
        if (newData != deviceStore.data) {
            deviceStore.data = newData
            onUpdateChannel.trySend(device)
            queue.add(
                buildUpdateDeviceRequest(device, Date(clock.millis()), ntpService.now())
            )
        }
    }

    /**
     * Each call starts its own subscription Job on the subscriber dispatcher, and that
     * subscription receives later create notifications.
     */
    fun onCreate(block: (device: Device) -> Unit): Job = onCreateChannel.subscribe(
        block,
        dispatcherProvider.subscriberDispatcher()
    )

    fun onUpdate(block: (device: Device) -> Unit): Job = onUpdateChannel.subscribe(
        block,
        dispatcherProvider.subscriberDispatcher()
    )

    private fun newInstance(): Device {
        return Device(id = deviceStore.id, data = collectDeviceData(), isNewInstall = deviceStore.isNewInstall)
    }

    /**
     * The HardwareIds suppression covers reading the Android ID into vendorId.
     */
    @SuppressLint("HardwareIds")
    private fun collectDeviceData(): DeviceData = DeviceData(
        platform = "ANDROID",
        system = "ANDROID_OS",
        systemVersion = Build.VERSION.RELEASE,
        manufacturer = Build.MANUFACTURER,
        deviceModel = Build.MODEL,
        appVersion = context.packageInfo().versionName.orEmpty(),
        buildNumber = context.getVersionCode(),
        sdkVersion = "1.1.0-AFTERVERSE",
        vendorId = context.androidId(),
        advertisingId = context.advertisingId(),
        cloudId = cloudService.cloudId,
        carrierId = context.getCarrier(),
        timezone = systemTimezone(),
        language = systemLanguage()
    )

    private fun buildCreateDeviceRequest(
        device: Device,
        session: Session,
        trackInstall: Boolean,
        createdInBackground: Boolean,
        localTimestamp: Date,
        ntpLocalTimestamp: Date?
    ): Request {
        // The create request carries the Logo-Required header, ESSENTIAL priority and a body built
        // by converting CreateDeviceRequestBody into a map.
        return Request(
            FasterAnalyticsServerAPI.CREATE_DEVICE_METHOD,
            "v3/device",
            headers = listOf("Logo-Required" to "true"),
            body = CreateDeviceRequestBody(
                deviceId = device.id,
                sessionId = session.id,
                userId = session.userId,
                trackInstall = trackInstall,
                platform = device.platform,
                system = device.system,
                systemVersion = device.systemVersion,
                manufacturer = device.manufacturer,
                deviceModel = device.deviceModel,
                appVersion = device.appVersion,
                sdkVersion = device.sdkVersion,
                vendorId = device.vendorId,
                advertisingId = device.advertisingId,
                pushToken = device.pushToken,
                cloudId = device.cloudId,
                carrierId = device.carrierId,
                timezone = device.timezone,
                language = device.language,
                geoPoint = session.geoPoint,
                deviceProperties = device.properties,
                sessionProperties = session.properties,
                createdInBackground = createdInBackground,
                localTimestamp = localTimestamp,
                ntpLocalTimestamp = ntpLocalTimestamp
            ).toMap(),
            priority = RequestPriority.ESSENTIAL
        )
    }

    private fun buildUpdateDeviceRequest(device: Device, localTimestamp: Date, ntpLocalTimestamp: Date?): Request {
        // The device id is substituted into the placeholder, so a device whose id prints as abc is
        // sent to v3/device/abc.
        val path = "v3/device/{id}".replace("{id}", device.id.toString())

        // The update body holds only the fields that can change after creation. Platform, system,
        // manufacturer, model, vendor id and advertising id are not resent.
        return Request(
            FasterAnalyticsServerAPI.UPDATE_DEVICE_METHOD,
            path,
            body = UpdateDeviceRequestBody(
                deviceId = device.id,
                systemVersion = device.systemVersion,
                appVersion = device.appVersion,
                sdkVersion = device.sdkVersion,
                pushToken = device.pushToken,
                cloudId = device.cloudId,
                carrierId = device.carrierId,
                timezone = device.timezone,
                language = device.language,
                deviceProperties = device.properties,
                localTimestamp = localTimestamp,
                ntpLocalTimestamp = ntpLocalTimestamp
            ).toMap(),
            priority = RequestPriority.ESSENTIAL
        )
    }
}
