/*
 * The debug overlay panels (load monitor, banner monitor, ad behaviour). They come with the debug
 * console artifact, which this build does not bundle, so there is no panel to show.
 */
package adsmanager.core.debug

import adsmanager.core.WildlifeAdsManager

object LoadMonitorPanel {
    fun showIfEnabled(manager: WildlifeAdsManager) = Unit
}

object BannerMonitorPanel {
    fun showIfEnabled(manager: WildlifeAdsManager) = Unit
}

object AdBehaviorPanel {
    fun showIfEnabled(manager: WildlifeAdsManager) = Unit
}
