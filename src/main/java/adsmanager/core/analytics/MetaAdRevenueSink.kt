/*
 * Ad revenue sinks and which revenue SDKs the app links. Meta goes through a sink so an app
 * without the Meta SDK keeps an unavailable one; Singular and Firebase are found on the class path.
 */
package adsmanager.core.analytics

enum class MetaSendResult { SENT, UNAVAILABLE, NOT_INITIALIZED }

interface MetaAdRevenueSink {
    fun logAdImpression(revenue: Double, currency: String?, adType: String?): MetaSendResult
}

object UnavailableMetaAdRevenueSink : MetaAdRevenueSink {
    override fun logAdImpression(revenue: Double, currency: String?, adType: String?) = MetaSendResult.UNAVAILABLE
}

data class LinkedRevenueSdks(val singular: Boolean, val firebaseAnalytics: Boolean)

object LinkedAnalyticsSdks {
    val revenueSdks: LinkedRevenueSdks by lazy {
        LinkedRevenueSdks(
            singular = isLinked("com.singular.sdk.Singular"),
            firebaseAnalytics = isLinked("com.google.firebase.analytics.FirebaseAnalytics"),
        )
    }

    private fun isLinked(className: String): Boolean =
        runCatching { Class.forName(className, false, LinkedAnalyticsSdks::class.java.classLoader) }.isSuccess
}
