package adsmanager.core.mediation

import android.view.View
import android.view.ViewGroup
import com.beltatia.platform_unity.wildlife_ads.IAdCallbacks
import com.beltatia.platform_unity.wildlife_ads.WildlifeAdsUnityBridge
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Global banners from the LevelPlay stand-in's banner view and hosted ones, driven as the game does. */
@RunWith(RobolectricTestRunner::class)
class BannersBridgeTest {
    private lateinit var game: LevelPlayBridgeHarness

    @Before fun start() { game = LevelPlayBridgeHarness() }

    @After fun stop() = game.stop()

    private fun content(): ViewGroup = game.activity.findViewById<ViewGroup>(android.R.id.content)!!

    private fun views(group: ViewGroup = content()): List<View> =
        (0 until group.childCount).map { group.getChildAt(it) }.flatMap { listOf(it) + ((it as? ViewGroup)?.let(::views) ?: emptyList()) }

    private fun bannerViews(): List<LevelPlayBannerAdView> = views().filterIsInstance<LevelPlayBannerAdView>()

    /** Offset y in px of the displayed global banner, once it is shown at [position]. */
    private fun shownAt(position: Int): DoubleArray {
        WildlifeAdsUnityBridge.showBanner(position)
        game.waitUntil("banner at $position") {
            WildlifeAdsUnityBridge.getDisplayedBannerSize().let { it.isNotEmpty() && it[5] > 0.0 }
        }
        return WildlifeAdsUnityBridge.getDisplayedBannerSize()
    }

    @Test
    fun globalBannerIsLaidOutAtItsEdgeThenHiddenAndDestroyed() {
        val bottom = shownAt(3)
        assertEquals(320.0, bottom[0], 0.0)
        assertEquals(50.0, bottom[1], 0.0)
        val screen = game.activity.resources.displayMetrics
        // Centered across the width; BOTTOM sits on the screen's lower edge, TOP on the upper one.
        assertEquals(((screen.widthPixels - bottom[6]) / 2).toInt().toDouble(), bottom[10], 1.0)
        assertEquals(screen.heightPixels - bottom[7], bottom[11], 1.0)
        // TOP sits just below the top bars, on the same horizontal center.
        val top = shownAt(2)
        assertTrue(top[11] > 0.0 && top[11] < bottom[11] - bottom[7])
        assertEquals(bottom[10], top[10], 0.0)

        val view = bannerViews().single { it.parent === content() }
        WildlifeAdsUnityBridge.hideBanner()
        game.waitUntil("hidden") { view.visibility == View.INVISIBLE }
        WildlifeAdsUnityBridge.destroyBanner()
        game.waitUntil("destroyed") { view.destroyed && view.parent == null }
    }

    @Test
    fun hostedBannerFillsItsFrameAndAPayingUserIsRefused() {
        val errors = mutableListOf<Int>()
        val onError = object : IAdCallbacks.HostedBannerErrorCallback {
            override fun onHostedBannerError(errorCode: Int, errorMessage: String?, placementId: String?) {
                errors += errorCode
            }
        }
        // LevelPlay offers no banner unit for hosted banners: the game gets IncompatibleConfig's code.
        WildlifeAdsUnityBridge.showHostedBanner("shop-frame", 0.1, 0.1, 0.8, 0.2, onError)
        game.waitUntil("LevelPlay refusal") { errors.isNotEmpty() }
        assertEquals(listOf(16), errors)
        errors.clear()

        // The headless mediation hosts its banner unit.
        game.stop()
        game = LevelPlayBridgeHarness("pkxd-ads")
        WildlifeAdsUnityBridge.showHostedBanner("shop-frame", 0.1, 0.1, 0.8, 0.2, onError)
        game.waitUntil("hosted banner") {
            WildlifeAdsUnityBridge.getDisplayedHostedBannerSize("shop-frame").let { it.isNotEmpty() && it[5] > 0.0 }
        }
        // Its creative arrives after the slot is attached, and the game is told it was shown.
        game.waitUntil("hosted banner shown") { "shop-frame" in game.shownBanners }
        val hosted = views().single { it.parent !== content() }
        WildlifeAdsUnityBridge.hideHostedBanner("shop-frame")
        WildlifeAdsUnityBridge.destroyHostedBanner("shop-frame")
        game.waitUntil("hosted destroyed") { hosted.parent == null }
        assertEquals(emptyList<Int>(), errors)

        // Banners are off for paying users by default: the game gets the rule's error code.
        WildlifeAdsUnityBridge.setMetadata(true, 499, null, null, null, null, null)
        WildlifeAdsUnityBridge.showHostedBanner("shop-frame", 0.1, 0.1, 0.8, 0.2, onError)
        game.waitUntil("refusal") { errors.isNotEmpty() }
        assertEquals(listOf(7), errors)
        assertTrue(views().none { it.parent !== content() })
    }
}
