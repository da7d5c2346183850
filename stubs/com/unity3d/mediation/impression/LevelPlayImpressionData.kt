// Stand-in for LevelPlay's impression data (com.unity3d.mediation.impression), see ../LevelPlay.kt.
package com.unity3d.mediation.impression

class LevelPlayImpressionData(
    val revenue: Double?,
    val precision: String?,
    val creativeId: String?,
    val adFormat: String?,
    val mediationAdUnitId: String?,
)
