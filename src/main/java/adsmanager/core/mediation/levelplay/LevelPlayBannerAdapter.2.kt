/*
 * Defines the module-wide banner size as LevelPlay's standard BANNER size.
 */
package adsmanager.core.mediation.levelplay

import com.unity3d.mediation.LevelPlayAdSize

internal val BANNER_SIZE: LevelPlayAdSize = LevelPlayAdSize.BANNER
