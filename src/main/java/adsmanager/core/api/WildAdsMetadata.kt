/*
 * The SDK's metadata object. A change of payingUser calls the hook set by setOnPayingUserChanged.
 */
package adsmanager.core.api

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class WildAdsMetadata : IWildAdsMetadata {
    /**
     * Only one hook is kept, and each call to setOnPayingUserChanged replaces the previous one.
     */
    private var onPayingUserChanged: (() -> Unit)? = null
    /**
     * Keeps insertion order, and setting an existing key again replaces its text without moving
     * it.
     */
    private val custom = LinkedHashMap<String, String>()

    override var payingUser: Boolean = false
        set(value) {
            // The hook runs only on a real change, after the new value is stored, so assigning the
            // current value again calls nothing.
            val changed = field != value
            field = value
            if (changed) onPayingUserChanged?.invoke()
        }
    override var iapTotalSpendUSDCents: Int = 0
    override var playerFunnelStep: String? = null
    override var playerCreationDate: Date? = null
    override var segmentName: String? = null
    override var playerSegment: Map<String, String> = emptyMap()

    fun setOnPayingUserChanged(hook: () -> Unit) {
        onPayingUserChanged = hook
    }

    override fun set(value: String, key: String) { custom[key] = value }
    override fun setInt(value: Int, key: String) { custom[key] = value.toString() }
    override fun setDouble(value: Double, key: String) { custom[key] = value.toString() }
    override fun setBool(value: Boolean, key: String) { custom[key] = value.toString() }
    override fun setDate(value: Date, key: String) { custom[key] = format(value) }
    /**
     * Clears the custom values only; payingUser, spend, funnel step, dates and segments keep their
     * values.
     */
    override fun removeAll() = custom.clear()

    /**
     * Fixed fields come first, then each segment entry prefixed with "player_segment_", and custom
     * values last. Because putAll runs last, a custom key such as "paying_user" overwrites the
     * field's text.
     */
    override fun toDictionary(): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        result["paying_user"] = payingUser.toString()
        result["iap_total_spend_usd_cents"] = iapTotalSpendUSDCents.toString()
        playerFunnelStep?.let { result["player_funnel_step"] = it }
        playerCreationDate?.let { result["player_creation_date"] = format(it) }
        segmentName?.let { result["segment_name"] = it }
        playerSegment.forEach { (key, value) -> result["player_segment_$key"] = value }
        result.putAll(custom)
        return result
    }

    /**
     * Builds a new formatter on each call and formats in UTC, so the same instant yields the same
     * text whatever the device's time zone.
     */
    private fun format(date: Date): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)
}
