/*
 * Runs OtlpAdsTelemetry against a BackendServer carrying OtlpPart. An AnalyticsReporter over a
 * RecordingPlatformWrapper lets both analytics events and OTLP payloads be inspected. The shared
 * instance is wired both ways, with reporter.telemetry pointing back at it, then started with an
 * identity and enabled with the collector URL. Tests toggle server.down to make flushes fail, then
 * check that series and spooled data survive for the next flush or the next run.
 */
package adsmanager.core.telemetry

import adsmanager.core.analytics.AnalyticsReporter
import adsmanager.core.analytics.RecordingPlatformWrapper
import adsmanager.core.configuration.TelemetryConfig
import adsmanager.core.internal.MemoryMonitor
import backend.BackendServer
import backend.OtlpPart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class OtlpAdsTelemetryTest {
    private val otlp = OtlpPart()
    private val server = BackendServer().install(otlp).start()
    /**
     * Unconfined runs launched work on the calling thread until its first suspension;
     * SupervisorJob keeps one failing child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    private val wrapper = RecordingPlatformWrapper()
    private val reporter = AnalyticsReporter(wrapper, MemoryMonitor(RuntimeEnvironment.getApplication()))
    private val telemetry = OtlpAdsTelemetry(analytics = reporter, spool = null, scope = scope).also {
        reporter.telemetry = it
        it.start(TelemetryIdentity("game-1", "staging", "android", "1.24.2"))
        it.applyConfig(TelemetryConfig(enabled = true, collectorUrl = otlp.collectorUrl(server)))
    }

    @After
    fun tearDown() {
        scope.cancel()
        server.stop()
    }

    @Test
    fun anErrorIsReportedOnceAsAnAnalyticsEventAndAnOtlpLogRecord() = runBlocking {
        // The logs endpoint sits beside the collector URL the first metrics flush used.
        reporter.initializationSuccess(System.currentTimeMillis() - 1_500)
        assertTrue(telemetry.flush())

        telemetry.reportError(TelemetryErrorCode.CONFIG_DECODE_FAILED, "config body was not JSON")
        // The error is reported twice on purpose: the single() and one-element assertions below
        // prove it went out once as a log record and once as an analytics event.
        telemetry.reportError(TelemetryErrorCode.CONFIG_DECODE_FAILED, "config body was not JSON")
        val deadline = System.currentTimeMillis() + 5_000
        // Polls for up to 5 s for the log record to reach the server.
        while (otlp.logs.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(otlp.logs.single().contains("CONFIG_DECODE_FAILED"))
        val errors = wrapper.events.filter { it.first == "ads:internal-error" }
        assertEquals(listOf("CONFIG_DECODE_FAILED"), errors.map { it.second["error_code"] })
    }

    @Test
    fun aFailedFlushKeepsTheSeriesForTheNextOne() = runBlocking {
        reporter.initializationSuccess(System.currentTimeMillis() - 200)
        server.down = true
        assertFalse(telemetry.flush())
        server.down = false
        // The init series counted before the failed flush must show up in this one; single() shows
        // the failed attempt delivered nothing.
        assertTrue(telemetry.flush())
        assertTrue(otlp.metrics.single().contains("\"wildlife.ads.sdk.init\""))
    }

    @Test
    fun whatCouldNotBeSentIsSpooledAndDeliveredByTheNextRun() = runBlocking {
        val dir = Files.createTempDirectory("telemetry").toFile()
        // Each call builds a new instance over the same spool directory, acting as a new run of
        // the app.
        fun run() = OtlpAdsTelemetry(analytics = null, spool = TelemetrySpool(dir), scope = scope).apply {
            start(TelemetryIdentity("game-1", "staging", "android", "1.24.2"))
            applyConfig(TelemetryConfig(enabled = true, collectorUrl = otlp.collectorUrl(server)))
        }
        val first = run()
        first.countEvent("ads:initialization-fail", mapOf("initialization_duration" to "900", "failure_reason" to "mediation_init_failed"))
        server.down = true
        // persist runs while the server is down; the file check below shows the data reached the
        // spool.
        first.persist()
        assertFalse(first.flush())
        assertTrue(File(dir, TelemetrySpool.FILE_NAME).exists())

        server.down = false
        // The second instance sends what the first could not. Afterwards the spool file is gone.
        assertTrue(run().flush())
        assertTrue(otlp.metrics.single().contains("mediation_init_failed"))
        assertFalse(File(dir, TelemetrySpool.FILE_NAME).exists())
    }
}
