/*
 * Drives the AdvertisingConsentUnityBridge singleton as Unity would. A registered
 * IAdvertisingConsentCallback collects settled snapshots as parsed JSON and privacy-options
 * closures as raw strings. setUp clears the bridge, builds an activity and sets it as
 * UnityPlayer's current one. tearDown puts back the default coordinator factory and clears the
 * bridge again, since the singleton's state outlives each test. Forms show up as AlertDialogs
 * here, so tests answer them by clicking the latest dialog's button and then advancing the main
 * looper.
 */
package com.beltatia.platform_unity.services.core.playerconsent.advertising

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import com.beltatia.platform.core.playerconsent.advertising.AdvertisingConsentCoordinator
import com.beltatia.platform.core.playerconsent.advertising.AdvertisingConsentHandlerScheduler
import com.beltatia.platform.core.playerconsent.advertising.AdvertisingConsentProviderError
import com.beltatia.platform.core.playerconsent.advertising.AdvertisingConsentProviderErrorCode
import com.beltatia.platform.core.playerconsent.advertising.FakeConsentProvider
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdvertisingConsentUnityBridgeTest {
    private val settled = mutableListOf<JSONObject>()
    private val closed = mutableListOf<String>()
    private val bridge = AdvertisingConsentUnityBridge
    /**
     * Captured at construction so that a test which swaps coordinatorFactory gets it restored in
     * tearDown.
     */
    private val defaultFactory = bridge.coordinatorFactory
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        bridge.resetForTest()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
        bridge.registerCallback(object : IAdvertisingConsentCallback {
            override fun OnFlowSettled(snapshotJson: String) { settled += JSONObject(snapshotJson) }
            override fun OnPrivacyOptionsClosed(errorJson: String) { closed += errorJson }
        })
    }

    @After
    fun tearDown() {
        bridge.coordinatorFactory = defaultFactory
        bridge.resetForTest()
        UnityPlayer.currentActivity = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

    private fun start() = bridge.start(5_000L, 10_000L, 1_000L, 3, "InvalidOperation", false)

    private fun clickLatestForm(button: Int) {
        // getLatestAlertDialog returns the most recently shown dialog, so the click goes to the
        // form just opened; idle then delivers the resulting callbacks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        idle()
    }

    @Test
    fun consentFlowPrivacyOptionsAndReset() {
        start()
        start() // a second start while the first runs is not answered
        idle()
        clickLatestForm(AlertDialog.BUTTON_POSITIVE)

        val prefs = activity.getSharedPreferences(activity.packageName + "_preferences", Context.MODE_PRIVATE)
        // Only one snapshot arrives despite two starts.
        assertEquals(1, settled.size)
        assertEquals("Granted", settled[0].getString("outcome"))
        // The snapshot's tcString equals what is stored under IABTCF_TCString in the default
        // shared preferences.
        assertEquals(prefs.getString("IABTCF_TCString", null), settled[0].getString("tcString"))
        assertTrue(settled[0].getString("tcString").isNotEmpty())
        assertTrue(bridge.isPrivacyOptionsRequired())

        bridge.showPrivacyOptions()
        idle()
        clickLatestForm(AlertDialog.BUTTON_NEGATIVE)
        // The callback fired exactly once when the privacy options dialog was dismissed.
        assertEquals(listOf(""), closed)
        // Declining in privacy options rewrote IABTCF_PurposeConsents in preferences.
        assertEquals("00000000000", prefs.getString("IABTCF_PurposeConsents", null))

        // reset removes the stored TC string and clears the privacy-options requirement at once.
        bridge.reset()
        assertFalse(prefs.contains("IABTCF_TCString"))
        assertFalse(bridge.isPrivacyOptionsRequired())
    }

    @Test
    fun providerErrorSettlesUnavailable() {
        val provider = FakeConsentProvider(
            infoError = AdvertisingConsentProviderError(AdvertisingConsentProviderErrorCode.Network, "offline"),
        )
        // This factory ignores its second argument and builds the coordinator around the erroring
        // fake.
        bridge.coordinatorFactory = { options, _ ->
            AdvertisingConsentCoordinator(options, provider, AdvertisingConsentHandlerScheduler(), { activity })
        }
        start()
        idle()

        // A Network error from the consent info request settles Unavailable, with the code carried
        // in the snapshot's error object.
        assertEquals(listOf("Unavailable"), settled.map { it.getString("outcome") })
        assertEquals(listOf("Network"), settled.map { it.getJSONObject("error").getString("code") })
    }
}
