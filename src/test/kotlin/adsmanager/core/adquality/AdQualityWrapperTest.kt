/*
 * Robolectric test of AdQualityWrapper. After mediation starts and a config enabling ad quality
 * arrives, a rewarded ad is monitored and then closed, and the test expects exactly one
 * ads:quality event whose parameters carry the ad unit id and the opportunity's placement name.
 */
package adsmanager.core.adquality

import adsmanager.core.adqualitykit.AdQualityManager
import adsmanager.core.adqualitykit.monitors.MainThread
import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.analytics.RecordingPlatformWrapper
import adsmanager.core.api.AdType
import adsmanager.core.configuration.AdQualityConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.telemetry.TelemetrySampler
import android.app.Activity
import android.os.Looper
import java.util.UUID
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdQualityWrapperTest {

    @Test
    fun aShownAndClosedAdIsSummarizedAsAnAdsQualityEvent() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val wrapper = RecordingPlatformWrapper()
        // The executor runs each task inline on the calling thread, so queued work finishes before
        // the next line; the third argument always returns 10_000L.
        val manager = AdQualityManager(Executor { it.run() }, MainThread.Android, { 10_000L })
        val adQuality = AdQualityWrapper(activity, wrapper, null, manager, AdQualityReporter(), TelemetrySampler())
        adQuality.onMediationStarting()
        adQuality.onConfigurationChanged(WildAdsConfig(adQualityConfig = AdQualityConfig(enabled = true)))

        val adInfo = WildAdInfo(adUnitId = "unit-1", adType = AdType.REWARDED, mediationId = MediationId.HEADLESS, adNetworkName = "net-a", revenue = 0.02)
        val opportunity = AdOpportunityParams("level-end", AdType.REWARDED, UUID.randomUUID(), MediationId.HEADLESS)
        adQuality.monitorFullScreenAd(adInfo, opportunity, activity, null)
        adQuality.recordAdClosed("unit-1", null)
        // Runs the tasks queued on the Robolectric main looper, so work posted there ends before
        // the assertions read the events.
        shadowOf(Looper.getMainLooper()).idle()

        // single fails the test if zero or several ads:quality events were recorded.
        val summary = wrapper.events.single { it.first == "ads:quality" }.second
        assertEquals("unit-1", summary["provider_placement_id"])
        assertEquals("level-end", summary["placement"])
    }
}
