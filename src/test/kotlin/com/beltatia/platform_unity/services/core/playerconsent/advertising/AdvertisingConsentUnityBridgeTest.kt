package com.beltatia.platform_unity.services.core.playerconsent.advertising

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AdvertisingConsentUnityBridgeTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun answerForm(button: Int) {
        idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        idle()
    }

    @Test
    fun consentGivenInTheFormSettlesTheFlowAndThePrivacyOptionsReopenIt() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val settled = mutableListOf<String>()
        val closed = mutableListOf<String>()
        AdvertisingConsentUnityBridge.registerCallback(object : IAdvertisingConsentCallback {
            override fun OnFlowSettled(snapshotJson: String) { settled += snapshotJson }
            override fun OnPrivacyOptionsClosed(errorJson: String) { closed += errorJson }
        })

        AdvertisingConsentUnityBridge.start(5000, 5000, 100, 2, "", false)
        answerForm(AlertDialog.BUTTON_POSITIVE)

        val snapshot = JSONObject(settled.single())
        assertEquals("Granted", snapshot.getString("outcome"))
        assertTrue(snapshot.getBoolean("gdprApplies"))
        assertTrue(AdvertisingConsentUnityBridge.isPrivacyOptionsRequired())

        AdvertisingConsentUnityBridge.showPrivacyOptions()
        answerForm(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(listOf(""), closed)

        AdvertisingConsentUnityBridge.reset()
        assertFalse(AdvertisingConsentUnityBridge.isPrivacyOptionsRequired())
    }
}
