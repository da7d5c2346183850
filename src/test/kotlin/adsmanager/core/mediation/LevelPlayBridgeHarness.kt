/*
 * Starts the game's side of the bridge for one test. It starts a BackendServer with AdsConfigPart
 * and publishes the server's base URL through a system property. It then makes a Robolectric
 * activity Unity's current activity, wipes the bridge's static manager and initialized flag by
 * reflection, and calls initialize, blocking until its completion lambda runs. waitUntil is how
 * tests move time forward: it steps the main looper in 20 ms slices until a condition holds.
 * BannerShown and ShowRecord are the callback objects the bridge reports through; tests read their
 * lists and fields after waiting.
 */
package adsmanager.core.mediation

import android.app.Activity
import android.os.Looper
import backend.AdsConfigPart
import backend.BackendServer
import com.beltatia.platform_unity.wildlife_ads.IAdCallbacks
import com.beltatia.platform_unity.wildlife_ads.IAdsDelegateCallbacks
import com.beltatia.platform_unity.wildlife_ads.WildlifeAdsUnityBridge
import com.unity3d.player.UnityPlayer
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts the game's side as it runs here: the config API stand-in serving the LevelPlay config
 * (stubs/backend/ads-config/pkxd-ads-levelplay) or the given [project]'s, an activity as the Unity activity, and
 * WildlifeAdsUnityBridge.initialize as the game calls it. The bridge is a process-wide object, so
 * each start clears the manager the previous test left in it. [shownBanners] holds the placement
 * ids the game is told were shown.
 */
class LevelPlayBridgeHarness(project: String = "pkxd-ads-levelplay") {
    /**
     * Filled by BannerShown; entries are nullable because the callback's placementId parameter is
     * String?.
     */
    val shownBanners = mutableListOf<String?>()
    /**
     * Started in a property initializer, which runs before init, so the server's URL exists when
     * init publishes it.
     */
    val server: BackendServer = BackendServer().install(AdsConfigPart()).start()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    init {
        // Published before initialize is called below.
        System.setProperty(AdsConfigPart.PROPERTY, AdsConfigPart().baseUrl(server))
        UnityPlayer.currentActivity = activity
        // The field names must match the bridge's declared fields exactly: a rename there makes
        // getDeclaredField throw NoSuchFieldException in every test's setup. set(null, …) works
        // only because these are static fields.
        for ((field, value) in listOf("wildlifeAdsManager" to null, "isInitialized" to false)) {
            WildlifeAdsUnityBridge::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
        }
        // A captured local that the trailing completion lambda sets to true; waitUntil polls it.
        var initialized = false
        WildlifeAdsUnityBridge.initialize(
            project, "test", "6f1c2b1e-2d4a-4c1e-9a55-0b7f3c2d9e10",
            null, null, null, null, null, null, null, null, null, BannerShown(shownBanners), null, null,
            true, 5_000L,
        ) { initialized = true }
        waitUntil("initialization") { initialized }
    }

    fun stop() = server.stop()

    /** Runs the main looper, its clock moving with real time, until [condition] holds. */
    fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        // The deadline uses wall-clock time, so a condition that never holds fails after timeoutMs
        // (15 s by default) with the given label.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            // Advances the looper's clock by 20 ms and runs whatever falls due. The 5 ms sleep
            // lets other threads make progress between steps.
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    /**
     * Keeps only the placementId of each shown banner and ignores the other reported fields.
     */
    private class BannerShown(val placements: MutableList<String?>) : IAdsDelegateCallbacks.BannerAdShownCallback {
        override fun onBannerAdShown(
            mediationId: Int, bidFloor: Double, adNetworkName: String?, adNetwork: Int, revenue: Double, precision: String?,
            adUnitId: String?, paramsKeys: Array<String>?, paramsValues: Array<String>?, adType: Int, servedAdType: Int,
            creativeId: String?, placementId: String?, creativeWidth: Double, creativeHeight: Double, creativeWidthPx: Int,
            creativeHeightPx: Int, displayedWidth: Double, displayedHeight: Double, displayedWidthPx: Int, displayedHeightPx: Int,
            offsetX: Double, offsetY: Double, offsetXPx: Int, offsetYPx: Int,
        ) {
            placements += placementId
        }
    }

    /** What one show reported, in the order the callbacks came. */
    class ShowRecord : IAdCallbacks.DisplayedCallback, IAdCallbacks.AdInfoCallback {
        /**
         * Callbacks append in arrival order. A successful rewarded show puts "displayed" on the
         * displayed record and "info" on the reward and closed records.
         */
        val events = mutableListOf<String>()
        var revenue = 0.0
        var displayedAds: String? = null
        var strategy: String? = null
        var opportunityId: String? = null
        var errorMessage: String? = null

        override fun onSuccess(
            placementId: String?, mediationId: Int, revenue: Double, adType: Int, opportunityId: String?,
            impressionStrategy: String?, cachedInterstitialAdInfos: String?, cachedRewardedAdInfos: String?, displayedAdInfos: String?,
        ) {
            events += "displayed"
        }

        override fun onError(
            placementId: String?, mediationId: Int, revenue: Double, adType: Int, opportunityId: String?,
            impressionStrategy: String?, cachedInterstitialAdInfos: String?, cachedRewardedAdInfos: String?, displayedAdInfos: String?,
            errorCode: Int, errorMessage: String?,
        ) {
            events += "error:$errorCode"
            this.errorMessage = errorMessage
        }

        /**
         * Each call overwrites the fields, so they hold only the latest report's values.
         */
        override fun onCallback(
            placementId: String?, mediationId: Int, revenue: Double, adType: Int, opportunityId: String?,
            impressionStrategy: String?, cachedInterstitialAdInfos: String?, cachedRewardedAdInfos: String?, displayedAdInfos: String?,
        ) {
            events += "info"
            this.revenue = revenue
            this.displayedAds = displayedAdInfos
            this.strategy = impressionStrategy
            this.opportunityId = opportunityId
        }
    }
}
