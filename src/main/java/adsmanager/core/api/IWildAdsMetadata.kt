/*
 * Player facts the game attaches to ad requests and analytics: paying user, spend, funnel step,
 * creation date, segment, and free-form typed custom values.
 */
package adsmanager.core.api

import java.util.Date

interface IWildAdsMetadata {
    var payingUser: Boolean
    var iapTotalSpendUSDCents: Int
    var playerFunnelStep: String?
    var playerCreationDate: Date?
    var segmentName: String?
    var playerSegment: Map<String, String>

    fun set(value: String, key: String)
    fun setInt(value: Int, key: String)
    fun setDouble(value: Double, key: String)
    fun setBool(value: Boolean, key: String)
    fun setDate(value: Date, key: String)
    fun removeAll()

    /** Every field and custom value as text, keyed by name. */
    fun toDictionary(): Map<String, String>
}
