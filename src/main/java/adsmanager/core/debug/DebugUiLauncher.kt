/*
 * The debug console an optional debug artifact supplies through ServiceLoader
 * (META-INF/services/adsmanager.core.debug.DebugUiLauncher). Release builds bundle none.
 */
package adsmanager.core.debug

import adsmanager.core.WildlifeAdsManager
import android.app.Activity

interface DebugUiLauncher {
    fun show(activity: Activity, manager: WildlifeAdsManager)
    fun onSdkInitialized(manager: WildlifeAdsManager)
}

/** Marks the debug console's activity, which never hosts a banner. */
interface DebugConsoleScreen
