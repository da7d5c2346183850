/*
 * Robolectric tests of AnalyticsReporter against RecordingPlatformWrapper. They check event
 * parameters after custom and excluded parameters change, and how a configuration's blacklist,
 * lib-suffix list and cache settings shape the stream of events sent.
 */
package adsmanager.core.analytics

import adsmanager.core.configuration.CacheEventsConfig
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.MemoryMonitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnalyticsReporterTest {
    private val wrapper = RecordingPlatformWrapper()
    private val reporter = AnalyticsReporter(wrapper, MemoryMonitor(RuntimeEnvironment.getApplication()))

    @Test
    fun exclusionsAlsoStripSdkKeysAndRemovedOrClearedParamsStopRiding() {
        reporter.setCustomEventParams(mapOf("level" to "7", "mode" to "pvp"))
        // Removing level leaves only mode among the custom params, so the next event should carry
        // mode and not level.
        reporter.removeCustomEventParams(setOf("level"))
        // free_memory_mb is never set as a custom param, so excluding it must also strip it from
        // the parameters the reporter adds itself.
        reporter.setExcludedEventParams(setOf("free_memory_mb"))
        reporter.initializationStart(startMediation = true)

        val params = wrapper.events.last().second
        assertFalse("level" in params)
        assertEquals("pvp", params["mode"])
        assertFalse("free_memory_mb" in params)
        // fiu-1 is the first install id that RecordingPlatformWrapper returns.
        assertEquals("fiu-1", params["first_install_id"])

        reporter.clearCustomEventParams()
        reporter.clearExcludedEventParams()
        reporter.userConsentUpdate(hasConsent = true, changed = false)

        val next = wrapper.events.last().second
        assertFalse("mode" in next)
        assertTrue("free_memory_mb" in next)
    }

    @Test
    fun configBlacklistDropsLibSuffixRenamesAndBadCacheSettingsAreReported() {
        reporter.onConfigurationChanged(
            WildAdsConfig(
                analyticsBlacklist = listOf("ads:user-consent-.*", "ads:view["),
                analyticsLibSuffixList = listOf("ads:initialization-start"),
                cacheEventsConfig = CacheEventsConfig(mode = "legacy", flushEvery = 80),
            ),
        )
        // flushEvery 80 lies outside 1 to 50, so exactly one ads:config-invalid event names that
        // field and that reason.
        val invalid = wrapper.events.single { it.first == "ads:config-invalid" }.second
        assertEquals("cacheEventsConfig.flushEvery", invalid["config_field"])
        assertEquals("out_of_range_1_to_50", invalid["failure_reason"])

        // Cleared so the final assertion sees only the events sent after the config change.
        wrapper.events.clear()
        reporter.userConsentUpdate(hasConsent = true, changed = true)
        reporter.initializationStart(startMediation = true)
        // The unparsable "ads:view[" pattern matches only that exact name, so this one still goes out.
        reporter.internalError("test", "code", "description")

        // The expected list holds no consent event, so the ads:user-consent-.* pattern drops it,
        // and initialization-start gains the _lib suffix.
        assertEquals(listOf("ads:initialization-start_lib", "ads:internal-error"), wrapper.events.map { it.first })
    }
}
