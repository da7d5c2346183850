/*
 * Detects impressions cut off by the process dying. A breadcrumb is written when a view starts and
 * removed when it ends; one still stored at the next start of the app is an interrupted view,
 * classified by whether the app had left the foreground before it died.
 */
package adsmanager.core.internal

import android.content.Context
import org.json.JSONObject

data class InterruptedView(
    val viewParams: Map<String, String>,
    val runtimeId: String,
    val viewStartMs: Long,
    val leftForegroundMs: Long? = null,
)

interface InterruptedViewStore {
    fun load(): InterruptedView?
    fun save(view: InterruptedView?)
}

class InMemoryInterruptedViewStore : InterruptedViewStore {
    private var view: InterruptedView? = null
    @Synchronized override fun load(): InterruptedView? = view
    @Synchronized override fun save(view: InterruptedView?) { this.view = view }
}

class SharedPreferencesInterruptedViewStore(context: Context) : InterruptedViewStore {
    private val prefs = context.applicationContext.getSharedPreferences("wild_ads_view_interrupt", Context.MODE_PRIVATE)

    override fun load(): InterruptedView? {
        val json = JSONObject(prefs.getString("view", null) ?: return null)
        val params = json.getJSONObject("params")
        return InterruptedView(
            params.keys().asSequence().associateWith { params.getString(it) },
            json.getString("runtime_id"),
            json.getLong("start_ms"),
            if (json.has("left_ms")) json.getLong("left_ms") else null,
        )
    }

    override fun save(view: InterruptedView?) {
        if (view == null) {
            prefs.edit().remove("view").apply()
            return
        }
        val json = JSONObject()
            .put("params", JSONObject(view.viewParams))
            .put("runtime_id", view.runtimeId)
            .put("start_ms", view.viewStartMs)
        view.leftForegroundMs?.let { json.put("left_ms", it) }
        prefs.edit().putString("view", json.toString()).apply()
    }
}

interface ViewInterruptTracker {
    /** Opens a breadcrumb; returns true when one was still open. */
    fun onViewStart(adsViewParams: Map<String, String>, runtimeId: String): Boolean
    fun onViewEnded()
    /** Returns true when a breadcrumb is open while no full-screen ad shows (a lost close). */
    fun onForeground(isFullScreenAdShowing: Boolean): Boolean
    fun onBackground()
    /** The view interrupted in the previous run, once. */
    fun drainPending(): InterruptedView?
}

object NoOpViewInterruptTracker : ViewInterruptTracker {
    override fun onViewStart(adsViewParams: Map<String, String>, runtimeId: String) = false
    override fun onViewEnded() = Unit
    override fun onForeground(isFullScreenAdShowing: Boolean) = false
    override fun onBackground() = Unit
    override fun drainPending(): InterruptedView? = null
}

class PersistentViewInterruptTracker(
    private val store: InterruptedViewStore,
    private val clock: Clock = SystemClock,
) : ViewInterruptTracker {
    private var pending: InterruptedView? = store.load()
    private var open: InterruptedView? = null

    @Synchronized
    override fun onViewStart(adsViewParams: Map<String, String>, runtimeId: String): Boolean {
        val stale = open != null
        open = InterruptedView(adsViewParams, runtimeId, clock.nowMs()).also(store::save)
        return stale
    }

    @Synchronized
    override fun onViewEnded() {
        open = null
        store.save(null)
    }

    @Synchronized
    override fun onForeground(isFullScreenAdShowing: Boolean): Boolean {
        val current = open ?: return false
        if (isFullScreenAdShowing) {
            open = current.copy(leftForegroundMs = null).also(store::save)
            return false
        }
        onViewEnded()
        return true
    }

    @Synchronized
    override fun onBackground() {
        open = open?.copy(leftForegroundMs = clock.nowMs())?.also(store::save)
    }

    @Synchronized
    override fun drainPending(): InterruptedView? = pending.also {
        if (it != null && open == null) store.save(null)
        pending = null
    }
}

enum class ViewInterruptCause(val stringValue: String) {
    KILLED_IN_BACKGROUND("killed_in_background"),
    KILLED_IN_FOREGROUND("killed_in_foreground"),
}

enum class ViewInterruptSignal(val stringValue: String) {
    LEFT_FOREGROUND("left_foreground"),
    NONE("none"),
}

object ViewInterruptClassifier {
    data class Verdict(val cause: ViewInterruptCause, val signal: ViewInterruptSignal)

    fun classify(view: InterruptedView): Verdict =
        if (view.leftForegroundMs != null) Verdict(ViewInterruptCause.KILLED_IN_BACKGROUND, ViewInterruptSignal.LEFT_FOREGROUND)
        else Verdict(ViewInterruptCause.KILLED_IN_FOREGROUND, ViewInterruptSignal.NONE)
}
