// Stand-in for the Unity LevelPlay mediation SDK (com.unity3d.mediation; served as
// com.unity3d.ads-mediation:mediation-sdk, but an ad service, so a stand-in).
// It keeps what the app hands it (app key, user, metadata, consent, segment), initializes at once,
// fills every load of an initialized SDK and reports revenue from the bid floor the load was given.
package com.unity3d.mediation

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.segment.LevelPlaySegment

object LevelPlay {
    private const val TAG = "LevelPlay"
    private val main = Handler(Looper.getMainLooper())
    private val impressionListeners = mutableListOf<LevelPlayImpressionDataListener>()

    @Volatile var initRequest: LevelPlayInitRequest? = null
        private set
    val metaData: MutableMap<String, String> = linkedMapOf()
    var adaptersDebug: Boolean = false
        private set
    var consent: Boolean? = null
        private set
    var segment: LevelPlaySegment? = null
        private set

    @JvmStatic fun getSdkVersion(): String = "8.0.0-standin"

    @JvmStatic fun init(activity: Activity, request: LevelPlayInitRequest, listener: LevelPlayInitListener) {
        Log.i(TAG, "init appKey=${request.appKey} userId=${request.userId}")
        main.post {
            if (request.appKey.isEmpty()) {
                listener.onInitFailed(LevelPlayInitError(LevelPlayAdError.INIT_FAILED, "missing app key"))
            } else {
                initRequest = request
                listener.onInitSuccess(LevelPlayConfiguration(isAdQualityEnabled = false))
            }
        }
    }

    val isInitialized: Boolean get() = initRequest != null

    @JvmStatic fun setMetaData(key: String, value: String) {
        Log.i(TAG, "metadata $key=$value")
        metaData[key] = value
    }

    @JvmStatic fun setAdaptersDebug(enabled: Boolean) { adaptersDebug = enabled }

    @JvmStatic fun setConsent(consent: Boolean) {
        Log.i(TAG, "consent=$consent")
        this.consent = consent
    }

    @JvmStatic fun setSegment(segment: LevelPlaySegment) { this.segment = segment }

    @JvmStatic fun addImpressionDataListener(listener: LevelPlayImpressionDataListener) {
        synchronized(impressionListeners) { impressionListeners += listener }
    }

    internal fun post(block: () -> Unit) { main.post(block) }

    /** Reports a shown impression to the SDK-wide listeners. */
    internal fun reportImpression(info: LevelPlayAdInfo) {
        val data = LevelPlayImpressionData(
            revenue = info.revenue, precision = info.precision, creativeId = info.creativeId,
            adFormat = info.adFormat, mediationAdUnitId = info.adUnitId,
        )
        synchronized(impressionListeners) { impressionListeners.toList() }.forEach { it.onImpressionSuccess(data) }
    }

    /** The info of a filled load: the revenue of one impression is the floor (an eCPM) / 1000. */
    internal fun fill(adUnitId: String, adFormat: String, bidFloor: Double?, adSize: LevelPlayAdSize? = null): LevelPlayAdInfo {
        val id = java.util.UUID.randomUUID().toString()
        return LevelPlayAdInfo(
            adId = id, adUnitId = adUnitId, adUnitName = adUnitId, adFormat = adFormat, auctionId = id,
            country = null, ab = null, segmentName = segment?.segmentName, adNetwork = "ironsource",
            instanceName = null, instanceId = null, revenue = (bidFloor ?: 0.0) / 1000.0,
            precision = null, encryptedCPM = null, creativeId = "creative-$id", adSize = adSize,
        )
    }

    /** Load failure of an SDK that was not initialized. */
    internal fun notInitialized() = LevelPlayAdError(LevelPlayAdError.NOT_INITIALIZED, "LevelPlay is not initialized")
}

fun interface LevelPlayImpressionDataListener {
    fun onImpressionSuccess(impressionData: LevelPlayImpressionData)
}

class LevelPlayInitRequest private constructor(val appKey: String, val userId: String?) {
    class Builder(private val appKey: String) {
        private var userId: String? = null
        fun withUserId(userId: String) = apply { this.userId = userId }
        fun build() = LevelPlayInitRequest(appKey, userId)
    }
}

interface LevelPlayInitListener {
    fun onInitSuccess(configuration: LevelPlayConfiguration)
    fun onInitFailed(error: LevelPlayInitError)
}

class LevelPlayConfiguration(val isAdQualityEnabled: Boolean)

class LevelPlayInitError(val errorCode: Int, val errorMessage: String)

object LevelPlayPrivacySettings {
    var coppa: Boolean? = null
        private set
    @JvmStatic fun setCOPPA(value: Boolean) { coppa = value }
}

class LevelPlayAdError(val errorCode: Int, val errorMessage: String) {
    companion object {
        const val INIT_FAILED = 510
        const val NOT_INITIALIZED = 626
        const val NOT_READY = 627
    }
}

class LevelPlayAdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = LevelPlayAdSize(320, 50)
    }
}

class LevelPlayAdInfo(
    val adId: String?,
    val adUnitId: String,
    val adUnitName: String?,
    val adFormat: String?,
    val auctionId: String?,
    val country: String?,
    val ab: String?,
    val segmentName: String?,
    val adNetwork: String,
    val instanceName: String?,
    val instanceId: String?,
    val revenue: Double,
    val precision: String?,
    val encryptedCPM: String?,
    val creativeId: String?,
    val adSize: LevelPlayAdSize?,
)

/**
 * What the interstitial and rewarded stand-ins share: a load fills once the SDK is initialized; a
 * show of a loaded ad reports displayed, the impression, the reward (rewarded) and the close, in
 * that order; the ad is spent by the show.
 */
abstract class LevelPlayFullScreenAd(val adUnitId: String, private val adFormat: String, val bidFloor: Double?) {
    interface Callbacks {
        fun displayed(info: LevelPlayAdInfo)
        fun displayFailed(error: LevelPlayAdError, info: LevelPlayAdInfo)
        fun rewarded(info: LevelPlayAdInfo)
        fun closed(info: LevelPlayAdInfo)
    }

    @Volatile private var loaded: LevelPlayAdInfo? = null
    /** Placements this ad was shown at, in order. */
    val shownPlacements: MutableList<String?> = mutableListOf()

    val isAdReady: Boolean get() = loaded != null

    protected fun load(onLoaded: (LevelPlayAdInfo) -> Unit, onFailed: (LevelPlayAdError) -> Unit) {
        LevelPlay.post {
            if (!LevelPlay.isInitialized) onFailed(LevelPlay.notInitialized())
            else LevelPlay.fill(adUnitId, adFormat, bidFloor).also { loaded = it }.let(onLoaded)
        }
    }

    protected fun show(activity: Activity, placementName: String?, callbacks: Callbacks?) {
        LevelPlay.post {
            val info = loaded
            if (info == null || activity.isFinishing) {
                callbacks?.displayFailed(
                    LevelPlayAdError(LevelPlayAdError.NOT_READY, "no ad to show"),
                    info ?: LevelPlay.fill(adUnitId, adFormat, null),
                )
                return@post
            }
            loaded = null
            shownPlacements += placementName
            callbacks?.displayed(info)
            LevelPlay.reportImpression(info)
            callbacks?.rewarded(info)
            callbacks?.closed(info)
        }
    }
}
