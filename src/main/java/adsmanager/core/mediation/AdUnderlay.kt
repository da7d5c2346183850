package adsmanager.core.mediation

import adsmanager.core.internal.DelayedHandle
import adsmanager.core.internal.DelayedRunner
import adsmanager.core.internal.MainThreadDelayedRunner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

import java.lang.ref.WeakReference

/** The screen behind the ads of a back-to-back chain. See [AdUnderlayController]. */
interface IAdUnderlayController {
    fun open(context: Context, secondsToSkip: Int, onShowFirstAd: () -> Unit, onClick: () -> Unit)
    fun scheduleFirstAdEndFallback()
    fun scheduleSecondAdStartFallback()
    fun cancelFallbacks()
    fun close()
    fun startCountdown()
}

/**
 * Opens [AdUnderlayActivity] behind a chain and shows the first ad once it is up (or after
 * [SHOW_FIRST_AD_FALLBACK_MS] when it does not come up). Between two ads the underlay is on screen;
 * if the next ad does not start within [GAP_FALLBACK_MS] the underlay closes itself. After the
 * countdown of secondsToSkip the user may tap it away, which reports onClick.
 */
class AdUnderlayController(
    private val runner: DelayedRunner = MainThreadDelayedRunner,
) : IAdUnderlayController {
    private var activity: WeakReference<AdUnderlayActivity>? = null
    private var secondsToSkip = 0
    private var onClick: () -> Unit = {}
    private var firstAd: (() -> Unit)? = null
    private var fallback: DelayedHandle? = null
    private var firstAdFallback: DelayedHandle? = null
    private var open = false

    override fun open(context: Context, secondsToSkip: Int, onShowFirstAd: () -> Unit, onClick: () -> Unit) {
        this.secondsToSkip = secondsToSkip
        this.onClick = onClick
        firstAd = onShowFirstAd
        open = true
        current = this
        val intent = Intent(context, AdUnderlayActivity::class.java)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        firstAdFallback = runner.schedule(SHOW_FIRST_AD_FALLBACK_MS) { showFirstAd() }
    }

    private fun showFirstAd() {
        firstAdFallback?.cancel()
        val show = firstAd ?: return
        firstAd = null
        show()
    }

    internal fun attach(underlay: AdUnderlayActivity) {
        if (!open) {
            underlay.finish()
            return
        }
        activity = WeakReference(underlay)
        // Let the underlay draw before the ad covers it.
        runner.post { showFirstAd() }
    }

    internal fun onUnderlayClicked(underlay: AdUnderlayActivity) {
        if (!underlay.skippable) return
        onClick()
        close()
    }

    override fun scheduleFirstAdEndFallback() {
        fallback?.cancel()
        fallback = runner.schedule(GAP_FALLBACK_MS) { close() }
    }

    override fun scheduleSecondAdStartFallback() {
        fallback?.cancel()
        fallback = null
    }

    override fun cancelFallbacks() {
        fallback?.cancel()
        fallback = null
        firstAdFallback?.cancel()
    }

    override fun close() {
        open = false
        firstAd = null
        activity?.get()?.finish()
        activity = null
        if (current === this) current = null
    }

    override fun startCountdown() {
        activity?.get()?.startCountdown(secondsToSkip)
    }

    companion object {
        const val SHOW_FIRST_AD_FALLBACK_MS = 1_000L
        const val GAP_FALLBACK_MS = 5_000L

        /** The controller whose chain is running; the activity reports to it. */
        @Volatile internal var current: AdUnderlayController? = null
    }
}

/** A plain dark screen kept behind the ads of a chain; never presents ads itself. */
class AdUnderlayActivity : Activity() {
    private lateinit var label: TextView
    internal var skippable = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        label = TextView(this).apply {
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(label, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            setOnClickListener { AdUnderlayController.current?.onUnderlayClicked(this@AdUnderlayActivity) }
        })
        AdUnderlayController.current?.attach(this) ?: finish()
    }

    /** Counts [seconds] down, then lets a tap close the underlay. */
    internal fun startCountdown(seconds: Int) {
        if (seconds <= 0) {
            skippable = true
            return
        }
        label.text = seconds.toString()
        label.postDelayed({ startCountdown(seconds - 1) }, 1_000L)
    }
}
