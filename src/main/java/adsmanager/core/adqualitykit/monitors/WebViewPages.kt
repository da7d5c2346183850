/*
 * Finds the WebViews under a view and runs a script in them. evaluateJavascript answers with the
 * script's value JSON-encoded, which decodeJsonString turns back into the plain string.
 */
package adsmanager.core.adqualitykit.monitors

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONArray

object WebViewPages {
    /** Every WebView in the tree under [root], [root] included, depth first. */
    fun collect(root: View): List<WebView> {
        val found = mutableListOf<WebView>()
        fun walk(view: View) {
            if (view is WebView) {
                found += view
                return
            }
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) walk(view.getChildAt(i))
            }
        }
        walk(root)
        return found
    }

    fun read(webView: WebView, script: String, onResult: (String) -> Unit) {
        runCatching { webView.evaluateJavascript(script) { result -> result?.let(onResult) } }
    }

    /** The string a JSON string literal holds; null for "null", non-strings and malformed input. */
    fun decodeJsonString(value: String?): String? {
        if (value == null || !value.startsWith("\"")) return null
        return runCatching { JSONArray("[$value]").getString(0) }.getOrNull()
    }
}
