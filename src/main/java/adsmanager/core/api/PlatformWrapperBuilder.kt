/*
 * Builds the platform wrapper the SDK runs on and names its analytics stack for events.
 */
package adsmanager.core.api

import adsmanager.core.platform.WLPPlatformWrapper
import android.app.Activity

object PlatformWrapperBuilder {
    fun build(activity: Activity): IPlatformWrapper = WLPPlatformWrapper(activity)

    fun analyticsStackName(wrapper: IPlatformWrapper): String =
        if (wrapper is WLPPlatformWrapper) "WLP" else "UNKNOWN"
}
