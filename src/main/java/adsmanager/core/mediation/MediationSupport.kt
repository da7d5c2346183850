package adsmanager.core.mediation

import adsmanager.core.configuration.PrivacyConfig

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup

import androidx.core.view.WindowInsetsCompat

import kotlin.math.roundToInt

/** Whether LevelPlay's own ad-quality module came up with the SDK; null before its init ends. */
class LevelPlayAdQualityStatus {
    @Volatile var adQualityEnabled: Boolean? = null
        private set

    fun recordLevelPlayInitialized(adQualityEnabled: Boolean) {
        this.adQualityEnabled = adQualityEnabled
    }

    companion object {
        val shared = LevelPlayAdQualityStatus()
    }
}

/** The do-not-sell flag as sent with the mediation init event; nothing when it is unset. */
fun doNotSellAnalyticsParams(privacyConfig: PrivacyConfig): Map<String, String> =
    privacyConfig.doNotSell?.let { mapOf("do_not_sell" to it.toString()) } ?: emptyMap()

fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

/** Runs [block] now on the main thread, or posts it there. */
fun runOnMain(block: () -> Unit) {
    if (isMainThread()) block() else Handler(Looper.getMainLooper()).post(block)
}

/** The bar types at the top of the screen. */
val TOP_BAR_TYPES: Int = WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.captionBar()

/** Each system bar type on its own. */
val SYSTEM_BAR_TYPES: List<Int> = listOf(
    WindowInsetsCompat.Type.statusBars(),
    WindowInsetsCompat.Type.navigationBars(),
    WindowInsetsCompat.Type.captionBar(),
)

/** A laid-out view's size in px, or its fixed layout size; null when neither is known. */
fun slotSizePx(view: View): Pair<Int, Int>? {
    if (view.width > 0 && view.height > 0) return view.width to view.height
    val params = view.layoutParams ?: return null
    return if (params.width > 0 && params.height > 0) params.width to params.height else null
}

/** A slot taller than wide holds its banner rotated along its height. */
fun isRotatedSlot(container: ViewGroup): Boolean =
    slotSizePx(container)?.let { (width, height) -> height > width } ?: false

/**
 * The edge margin of a hosted banner: [points] scaled by [density] plus [pixels], kept below half
 * of the slot's shorter side so the banner keeps some room.
 */
fun hostedEdgeMarginPx(points: Double, pixels: Double, density: Float, width: Int, height: Int): Int {
    val margin = (points * density + pixels).roundToInt().coerceAtLeast(0)
    return margin.coerceAtMost(((minOf(width, height) - 1) / 2).coerceAtLeast(0))
}

fun ViewGroup.MarginLayoutParams.setUniformMargin(margin: Int) {
    setMargins(margin, margin, margin, margin)
}
