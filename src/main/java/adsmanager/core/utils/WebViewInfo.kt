/*
 * The version of the system WebView that renders ads, or "unknown" when none is installed.
 */
package adsmanager.core.utils

import android.os.Build
import android.webkit.WebView

object WebViewInfo {
    val version: String by lazy {
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WebView.getCurrentWebViewPackage()?.versionName else null
        }.getOrNull() ?: "unknown"
    }
}
