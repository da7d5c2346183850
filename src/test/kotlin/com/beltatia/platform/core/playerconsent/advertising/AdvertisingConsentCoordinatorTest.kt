/*
 * Defines FakeConsentProvider, a scripted AdvertisingConsentProvider, and uses it to drive
 * AdvertisingConsentCoordinator to a settled AdvertisingConsentSnapshot. The run helper starts a
 * coordinator on a handler scheduler with the test activity. It then advances the main looper by
 * 30 s so retries and timeouts all come due, and returns what start's callback delivered, or null
 * if it never called back. Every answer the fake gives arrives synchronously inside the call that
 * asked for it.
 */
package com.beltatia.platform.core.playerconsent.advertising

import android.app.Activity
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A provider answering as told: consent info Required (or an error, or no answer), form shows failing with [showError]. */
internal class FakeConsentProvider(
    private val infoError: AdvertisingConsentProviderError? = null,
    private val answersInfo: Boolean = true,
    private val showError: AdvertisingConsentProviderErrorCode? = null,
    override val purposeConsents: String? = null,
) : AdvertisingConsentProvider {
    override val gdprApplies: Boolean? = true
    override val acString: String? = null
    override val tcString: String? = null
    override val privacyOptionsRequired = false
    /**
     * Counts showForm calls, which is how the tests count retries.
     */
    var shows = 0

    override fun requestConsentInfo(
        activity: Activity,
        debug: Boolean,
        onSuccess: (AdvertisingConsentRequirement) -> Unit,
        onError: (AdvertisingConsentProviderError) -> Unit,
    ) {
        // Returning without calling either callback leaves the coordinator to its timeouts.
        if (!answersInfo) return
        if (infoError != null) onError(infoError) else onSuccess(AdvertisingConsentRequirement.Required)
    }

    override fun loadForm(onLoaded: () -> Unit, onError: (AdvertisingConsentProviderError) -> Unit) = onLoaded()

    override fun showForm(activity: Activity, onDismissed: (AdvertisingConsentProviderError?) -> Unit) {
        // Counted before dismissal, so a show that fails still counts.
        shows++
        onDismissed(showError?.let { AdvertisingConsentProviderError(it, "show failed") })
    }

    override fun showPrivacyOptions(activity: Activity, onClosed: (AdvertisingConsentProviderError?) -> Unit) = onClosed(null)

    override fun reset() {}
}

@RunWith(RobolectricTestRunner::class)
class AdvertisingConsentCoordinatorTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun run(provider: AdvertisingConsentProvider, options: AdvertisingConsentOptions): AdvertisingConsentSnapshot? {
        var result: AdvertisingConsentSnapshot? = null
        AdvertisingConsentCoordinator(options, provider, AdvertisingConsentHandlerScheduler(), { activity })
            .start { result = it }
        // 30 s of looper time covers every timeout used in these tests, the longest being 20 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        return result
    }

    @Test
    fun retryableShowErrorsAreRetriedUpToTheLimitOthersSettleError() {
        // maxFormShowRetries = 2 means one first show plus two retries, hence 3 shows below for a
        // retryable code.
        val options = AdvertisingConsentOptions(maxFormShowRetries = 2)
        val retried = FakeConsentProvider(showError = AdvertisingConsentProviderErrorCode.InvalidOperation)
        val unavailable = run(retried, options)!!
        assertEquals(3, retried.shows)
        assertEquals(AdvertisingConsentOutcome.Unavailable, unavailable.outcome)
        assertEquals("InvalidOperation", unavailable.error?.code)

        // Internal is not retried: there is a single show, and the outcome is Error rather than
        // Unavailable.
        val terminal = FakeConsentProvider(showError = AdvertisingConsentProviderErrorCode.Internal)
        val error = run(terminal, options)!!
        assertEquals(1, terminal.shows)
        assertEquals(AdvertisingConsentOutcome.Error, error.outcome)
        assertEquals("Internal", error.error?.code)
    }

    @Test
    fun timeouts() {
        // No show attempt within the presentation budget: Unavailable with Timeout.
        val presentation = run(
            FakeConsentProvider(answersInfo = false),
            AdvertisingConsentOptions(providerTimeoutMs = 20_000, presentationTimeoutMs = 2_000),
        )!!
        // The 2 s presentation timeout runs out before the 20 s provider timeout, so the
        // presentation budget decides the outcome.
        assertEquals(AdvertisingConsentOutcome.Unavailable, presentation.outcome)
        assertEquals("Timeout", presentation.error?.code)

        // Consent info never answers but the device holds purpose consents: settles from them.
        val local = run(
            FakeConsentProvider(answersInfo = false, purposeConsents = "1011"),
            AdvertisingConsentOptions(providerTimeoutMs = 1_000),
        )!!
        assertEquals(AdvertisingConsentOutcome.Granted, local.outcome)
        assertEquals(null, local.error)
        // The trace records the request, its timeout, then settling, with no form show in between.
        assertEquals(listOf("RequestConsentInfo", "ConsentInfo:TimedOut", "Settled"), local.trace)
    }
}
