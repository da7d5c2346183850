package com.drabeza.playkids.pkcore.analytics.faster

import android.app.Activity
import android.os.Looper
import androidx.startup.InitializationProvider
import backend.BackendServer
import backend.CollectorPart
import com.drabeza.faster.sdk.analytics.FasterAnalytics
import com.drabeza.faster.sdk.analytics.builders.event.PurchaseEventBuilder
import com.drabeza.faster.sdk.analytics.service.queue.PersistentRequestQueue
import com.drabeza.faster.sdk.analytics.worker.request.RequestWorker.ExecutionState
import com.drabeza.faster.sdk.analytics.worker.request.RequestWorkerFactory
import com.drabeza.faster.sdk.services.http.ServerUrl
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FasterAnalyticsPluginTest {
    private val collector = CollectorPart()
    private val server = BackendServer().install(collector).start()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        RequestWorkerFactory.create(app).job?.cancel()
        System.clearProperty(ServerUrl.PROPERTY)
        server.stop()
    }

    private fun drain() = runBlocking { RequestWorkerFactory.create(app).sendAllRequestFromQueue() }

    /** Sends the queue until [done] holds (events reach the queue from a coroutine). */
    private fun sendUntil(done: () -> Boolean) {
        repeat(50) { if (drain() == ExecutionState.SUCCESS && done()) return; Thread.sleep(100) }
        assertTrue("not reached: ${server.received}", done())
    }

    @Test
    fun startsAnalyticsAsTheAppDoesAndDeliversToTheCollector() {
        System.setProperty(ServerUrl.PROPERTY, server.url)
        Robolectric.setupContentProvider(InitializationProvider::class.java) // starts the process lifecycle, as on a device
        val activity = Robolectric.buildActivity(Activity::class.java).create()
        var started = false

        // As UnityPlayerActivity.onCreate does
        FasterAnalyticsPlugin.start(activity.get(), mapOf("version" to "1.85.5")) { started = true }
        val deviceId = FasterAnalyticsPlugin.deviceId!!
        val firstSessionId = FasterAnalyticsPlugin.sessionId!!
        sendUntil { collector.sessions[firstSessionId]?.get("sessionProperties") == mapOf("version" to "1.85.5") }
        assertTrue(started)
        assertEquals(deviceId, collector.devices.getValue(deviceId)["deviceId"])

        // The session made before the app came to the foreground is closed and replaced
        activity.start().resume()
        val purchase = PurchaseEventBuilder(price = 4.99, currency = "USD", productId = "gems").build()
        FasterAnalytics.event.register(purchase)
        activity.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        sendUntil { collector.events.any { it["eventId"] == purchase.id.toString() } }
        val event = collector.events.single { it["eventId"] == purchase.id.toString() }
        val secondSessionId = FasterAnalyticsPlugin.sessionId!!
        assertEquals("purchase", event["eventType"])
        assertEquals(mapOf("price" to 4.99, "currency" to "USD", "quantity" to 1.0, "productId" to "gems"), event["dimensions"])
        assertEquals(secondSessionId, event["sessionId"])
        assertTrue(collector.closed(firstSessionId))

        // A close made while the collector is down stays queued until it is up
        server.down = true
        FasterAnalytics.session.reset()
        assertEquals(ExecutionState.FAILURE, drain())
        assertTrue(PersistentRequestQueue.getInstance(app).size() > 0)
        server.down = false
        sendUntil { collector.closed(secondSessionId) }
        assertEquals(0, PersistentRequestQueue.getInstance(app).size())
    }
}
