/*
 * The debug overlay panels (load monitor, banner monitor, ad behaviour). Each one, when switched
 * on in DebugPreferences, writes its snapshot to the log once the SDK is initialized.
 */
package adsmanager.core.debug

import adsmanager.core.WildlifeAdsManager
import adsmanager.core.api.LogLevel
import adsmanager.core.utils.WildLogger

private fun WildlifeAdsManager.panelEnabled(panel: String): Boolean =
    currentDebugActivity()?.let { DebugPreferences.isPanelEnabled(it, panel) } ?: false

object LoadMonitorPanel {
    fun showIfEnabled(manager: WildlifeAdsManager) {
        if (!manager.panelEnabled("load_monitor")) return
        manager.getLoadTimeline().forEach { WildLogger.log("[Debug] load ${it.event}", LogLevel.INFO) }
    }
}

object BannerMonitorPanel {
    fun showIfEnabled(manager: WildlifeAdsManager) {
        if (!manager.panelEnabled("banner_monitor")) return
        WildLogger.log("[Debug] banner ${manager.getBannerBidFloorDebugSnapshot()}", LogLevel.INFO)
    }
}

object AdBehaviorPanel {
    fun showIfEnabled(manager: WildlifeAdsManager) {
        if (!manager.panelEnabled("ad_behavior")) return
        WildLogger.log("[Debug] armed=${SdkDebugHooks.armedAdBehavior} last=${SdkDebugHooks.lastForcedAdBehaviorOutcome}", LogLevel.INFO)
    }
}
