/*
 * The containers placed on an activity for frame-based hosted banners, one per placement id: a
 * frame at the given pixel position over the activity's content.
 */
package adsmanager.core.internal

import adsmanager.core.api.HostedBannerFrame
import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout

class HostedBannerSlots {
    private val slots = HashMap<String, ViewGroup>()

    /** Places (or moves) the slot for [id]; null when the activity has no content view. */
    fun place(activity: Activity, id: String, frame: HostedBannerFrame): ViewGroup? {
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return null
        remove(id)
        val slot = FrameLayout(activity)
        val params = FrameLayout.LayoutParams(frame.width, frame.height).apply {
            leftMargin = frame.x
            topMargin = frame.y
        }
        content.addView(slot, params)
        slots[id] = slot
        return slot
    }

    fun remove(id: String) {
        val slot = slots.remove(id) ?: return
        (slot.parent as? ViewGroup)?.removeView(slot)
    }
}
