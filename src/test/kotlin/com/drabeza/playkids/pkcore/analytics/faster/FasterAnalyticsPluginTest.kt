/*
 * Launches the app under Robolectric against a local backend server. It checks that a purchase
 * event registered after launch reaches the collector with the launch's device and session ids,
 * and that the session properties and the Firebase user property match that session. It also
 * checks that a session close made while the server is down stays queued until the server is up.
 * setUp nulls three static fields by reflection so the launch builds those services again, and
 * sendUntil repeats sendQueue while polling the collector.
 */
package com.drabeza.playkids.pkcore.analytics.faster

import androidx.startup.InitializationProvider
import backend.BackendServer
import backend.CollectorPart
import com.drabeza.faster.sdk.analytics.FasterAnalytics
import com.drabeza.faster.sdk.analytics.builders.event.PurchaseEventBuilder
import com.drabeza.faster.sdk.analytics.service.queue.PersistentRequestQueue
import com.drabeza.faster.sdk.analytics.worker.request.RequestWorker.ExecutionState
import com.drabeza.faster.sdk.analytics.worker.request.RequestWorkerFactory
import com.drabeza.faster.sdk.services.http.ServerUrl
import com.drabeza.faster.sdk.services.storage.StorageService
import com.drabeza.playkids.pkxd.base.UnityPlayerActivity
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FasterAnalyticsPluginTest {
    /**
     * Records the events, devices and sessions the server receives; the assertions read it only
     * after sendUntil returns.
     */
    private val collector = CollectorPart()
    /**
     * Built and started per test instance, since JUnit makes a new instance for each test;
     * tearDown stops it.
     */
    private val server = BackendServer().install(collector).start()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Process singletons an earlier test may have started for another app: this launch starts them anew
        listOf(FasterAnalytics::class.java to "service", StorageService::class.java to "instance",
            PersistentRequestQueue::class.java to "instance").forEach { (type, name) ->
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    @After
    fun tearDown() {
        // Cleared so that a later test in the same JVM does not resolve the URL of this stopped
        // server.
        System.clearProperty(ServerUrl.PROPERTY)
        server.stop()
    }

    /** What the request worker (foreground) or the request job (background) does: sends the queue. */
    private fun sendQueue() = runBlocking { RequestWorkerFactory.create(app).sendAllRequestFromQueue() }

    /** Sends the queue until [done] holds (in the foreground events reach the queue every 10 s). */
    private fun sendUntil(done: () -> Boolean) {
        // Up to 300 rounds 100 ms apart, about 30 s. A round ends the wait only when the send
        // succeeds and done holds; a failed send or an unmet condition sleeps and tries again, and
        // the final assert then fails, printing what the server received.
        repeat(300) { if (sendQueue() == ExecutionState.SUCCESS && done()) return; Thread.sleep(100) }
        assertTrue("not reached: ${server.received}", done())
    }

    @Test
    fun launchStartsAnalyticsAndTheGamesEventsReachTheCollectorOnTheLaunchSession() {
        // Set before the launch so that the services the launch creates post to this server.
        System.setProperty(ServerUrl.PROPERTY, server.url)

        // Android launches the app: the launcher activity starts analytics in onCreate, then starts
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).create().start().get()
        val purchase = PurchaseEventBuilder(price = 4.99, currency = "USD", productId = "gems").build()
        // Only registered here: the event reaches the collector through the sends that sendUntil
        // makes.
        FasterAnalytics.event.register(purchase)

        // The collector keeps ids as strings, so the event's UUID is compared through toString.
        sendUntil { collector.events.any { it["eventId"] == purchase.id.toString() } }
        val event = collector.events.single { it["eventId"] == purchase.id.toString() }
        val sessionId = FasterAnalyticsPlugin.sessionId!!
        assertEquals("purchase", event["eventType"])
        // quantity 1.0 is expected even though the builder was not given one.
        assertEquals(mapOf("price" to 4.99, "currency" to "USD", "quantity" to 1.0, "productId" to "gems"), event["dimensions"])
        assertEquals(FasterAnalyticsPlugin.deviceId, event["deviceId"])
        assertEquals(sessionId, event["sessionId"])
        assertTrue(collector.devices.containsKey(FasterAnalyticsPlugin.deviceId))
        // getValue throws if the collector never received this session.
        assertEquals(mapOf("version" to "1.85.5", "versionCode" to "14284"), collector.sessions.getValue(sessionId)["sessionProperties"])
        assertEquals(sessionId, FirebaseAnalytics.getInstance(activity).userProperties["fstr_session_id"])

        // A close made while the collector is down stays queued until it is up
        server.down = true
        // Closing the session queues a close request for the collector.
        FasterAnalytics.session.reset()
        assertEquals(ExecutionState.FAILURE, sendQueue())
        // A failed send leaves the close request in the persistent queue.
        assertTrue(PersistentRequestQueue.getInstance(app).size() > 0)
        assertFalse(collector.closed(sessionId))
        server.down = false
        sendUntil { collector.closed(sessionId) }
        assertEquals(0, PersistentRequestQueue.getInstance(app).size())
    }
}
