// Stand-in for LevelPlay's player segment (com.unity3d.mediation.segment), see ../LevelPlay.kt.
package com.unity3d.mediation.segment

class LevelPlaySegment {
    val values: MutableMap<String, Any> = linkedMapOf()
    val custom: MutableMap<String, String> = linkedMapOf()
    val segmentName: String? get() = values["segmentName"] as String?

    fun setPaying(value: Boolean) { values["paying"] = value }
    fun setIapTotal(value: Double) { values["iapTotal"] = value }
    fun setUserCreationDate(value: Long) { values["userCreationDate"] = value }
    fun setSegmentName(value: String) { values["segmentName"] = value }
    fun setCustom(key: String, value: String) { custom[key] = value }
}
