/*
 * Read the pages of a shown ad. The fullscreen watcher reads every WebView of the ad's window on
 * start and again after each delay; the banner watcher reads each WebView of the banner once, on
 * start and whenever the banner's layout changes (a refresh brings a new WebView). The read set
 * is shared by all banner watchers so one WebView is never read twice.
 */
package adsmanager.core.adqualitykit.monitors

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView

class FullscreenPageWatcher(
    private val root: View,
    private val script: () -> String,
    private val onResult: (String) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val readAll = Runnable { WebViewPages.collect(root).forEach { WebViewPages.read(it, script(), onResult) } }

    fun start() {
        handler.post(readAll)
        READ_DELAYS_MS.forEach { handler.postDelayed(readAll, it) }
    }

    fun stop() {
        handler.removeCallbacks(readAll)
    }

    private companion object {
        val READ_DELAYS_MS = longArrayOf(1_000L, 3_000L)
    }
}

class BannerPageWatcher(
    private val view: View,
    private val readWebViews: MutableSet<WebView>,
    private val script: () -> String,
    private val onResult: (String) -> Unit,
) {
    private val onLayout = ViewTreeObserver.OnGlobalLayoutListener { readNew() }

    fun start() {
        view.viewTreeObserver.addOnGlobalLayoutListener(onLayout)
        readNew()
    }

    fun stop() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(onLayout)
    }

    private fun readNew() {
        WebViewPages.collect(view).filter { readWebViews.add(it) }.forEach { WebViewPages.read(it, script(), onResult) }
    }
}

/** Notices a banner's own touches without consuming them. */
object BannerTouchProbe {
    fun attach(view: View, onTouch: () -> Unit) {
        view.setOnTouchListener { _, event ->
            if (event.actionMasked == android.view.MotionEvent.ACTION_DOWN) onTouch()
            false
        }
    }
}
