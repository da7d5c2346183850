/*
 * The player-value floor: a percentile of the player's shown eCPM history, lowered when needed so
 * that at least minShowPercentage percent of that history would still clear it. Null until the
 * history holds minHistory values.
 */
package adsmanager.core.internal

import kotlin.math.ceil

object EcpmUserFloorComputer {
    fun computeFloor(history: List<Double>, percentile: Double, minHistory: Int, minShowPercentage: Int): Double? {
        if (history.size < minHistory || history.isEmpty()) return null
        val sorted = history.sorted()
        var floor = sorted[((sorted.size - 1) * percentile).toInt()]
        if (minShowPercentage > 0) {
            val mustClear = ceil(sorted.size * minShowPercentage.coerceAtMost(100) / 100.0).toInt().coerceAtLeast(1)
            floor = minOf(floor, sorted[sorted.size - mustClear])
        }
        return floor
    }
}
