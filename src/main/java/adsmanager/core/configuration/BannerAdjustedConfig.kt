/*
 * Serializable Banner strategy settings whose missing fields decode to the shown defaults.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Adjusted strategy configuration for Banner ads
 */
@Serializable
data class BannerAdjustedConfig(
    // 核心开关
    val enabled: Boolean = false,
    // 阴影评估
    val shadowEvaluationEnabled: Boolean = false,
    // 核心参数
    val swapMultiplier: Double = 1.5,
    val backToBackMultiplier: Double = 1.75,
) {
    /**
     * True if either flag is set, so shadow evaluation alone counts even while enabled is false.
     */
    val isEvaluated: Boolean get() = enabled || shadowEvaluationEnabled
}
