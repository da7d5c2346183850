/*
 * Routes calls from Unity C# into a single ads manager and turns the manager's results back into
 * flat primitive and string arguments for C# callbacks. The object holds one shared state: the
 * manager, an initialized flag and a set of pending fields. Setters called before initialize() are
 * buffered in the pending fields and flushed into the manager right after it is constructed.
 * Setters called after that go straight to it. Methods gated on isInitialized stay inert until the
 * manager's own initialize reports completion. Structured results such as ad info lists and status
 * reports are serialized as pipe-separated fields in newline-separated records.
 */
package com.beltatia.platform_unity.wildlife_ads

import adsmanager.core.WildlifeAdsManager
import adsmanager.core.api.AdError
import adsmanager.core.api.AdNetwork
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.api.BannerAutoPosition
import adsmanager.core.api.BannerPositions
import adsmanager.core.api.CustomAdImpression
import adsmanager.core.api.HostedBannerFrame
import adsmanager.core.api.IOfflineBypassListener
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.LogLevel
import adsmanager.core.api.OfflineBypassStatus
import adsmanager.core.api.WildAdsDevice
import adsmanager.core.configuration.MediationId
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.utils.WildLogger
import android.app.Activity
import android.view.ViewGroup
import com.unity3d.player.UnityPlayer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt

/**
 * Bridge between Unity C# and the WildlifeAdsManager.
 */
object WildlifeAdsUnityBridge {
    /**
     * Non-null from the moment initialize() constructs it, before its own initialization finishes;
     * many entry points test this field rather than isInitialized, so they already reach the
     * manager during that window.
     */
    private var wildlifeAdsManager: WildlifeAdsManager? = null
    /**
     * Set to true only inside the completion callback of the manager's initialize; it is never
     * reset, so a completed initialization stays in effect for the life of the process.
     */
    private var isInitialized = false
    /**
     * Kept after being handed to the manager so that initialize() can attach a listener registered
     * earlier; clearOfflineBypassListener() is the only place it goes back to null.
     */
    private var offlineBypassListener: IOfflineBypassListener? = null

    /**
     * Read only when initialize() builds the delegate, so setHighValueAdCachedCallback() must run
     * before initialize() for the callback to be wired in.
     */
    private var highValueAdCachedCallback: IAdsDelegateCallbacks.HighValueAdCachedCallback? = null
    /**
     * Used by notifyDisplayFailedBeforeInit(); it stays null until initialize() gets past the
     * activity check, so before that the extra failure notice is not sent.
     */
    private var adDisplayFailedCallback: IAdsDelegateCallbacks.AdDisplayFailedCallback? = null

    /**
     * Parameters the C# SDK can issue before initialize() runs (consent, metadata, custom
     * event params) are buffered here and flushed into the freshly created manager within
     * initialize().
     */
    private data class PendingMetadata(
        val payingUser: Boolean,
        val iapTotalSpendUsdCents: Int,
        val playerFunnelStep: String?,
        val playerCreationDate: String?,
        val segmentName: String?,
        val customValues: String?,
        val playerSegment: String?,
    )

    /**
     * Only the latest setMetadata() call is kept; each call replaces the whole buffered record
     * rather than merging with it.
     */
    private var pendingMetadata: PendingMetadata? = null
    /**
     * Null means "never set", so the flush in initialize() forwards consent only if a value was
     * actually given.
     */
    private var pendingConsent: Boolean? = null
    private var pendingChildDirected: Boolean? = null
    /**
     * Merged across calls with map addition, so a later value for the same key overwrites the
     * earlier one before the flush.
     */
    private var pendingCustomEventParams: Map<String, String>? = null
    /**
     * Replaced, not merged, by each setExcludedEventParams() call before initialize.
     */
    private var pendingExcludedEventParams: Set<String>? = null
    private var pendingConfigParams: Map<String, String>? = null
    /**
     * A set, so creative ids buffered over several calls accumulate without duplicates; once the
     * manager exists, setCreativeIds() passes each array straight through instead.
     */
    private val pendingCreativeIds = mutableSetOf<String>()
    /**
     * A one-shot flag: any number of pre-init startCachingVideoAds() calls lead to a single
     * startCachingVideoAds() on the manager.
     */
    private var pendingStartCachingVideoAds: Boolean = false

    /**
     * Builds the manager and flushes the buffered settings into it, then starts its
     * initialization; completionCallback runs exactly once on every path, either at once on the
     * early exits or from the manager's completion lambda.
     */
    @JvmStatic
    fun initialize(
        projectId: String,
        environment: String,
        playerId: String,
        adCachedCallback: IAdsDelegateCallbacks.AdCachedCallback?,
        adClickedCallback: IAdsDelegateCallbacks.AdClickedCallback?,
        adClosedCallback: IAdsDelegateCallbacks.AdClosedCallback?,
        adDisplayedCallback: IAdsDelegateCallbacks.AdDisplayedCallback?,
        adDisplayFailedCallback: IAdsDelegateCallbacks.AdDisplayFailedCallback?,
        adRewardedCallback: IAdsDelegateCallbacks.AdRewardedCallback?,
        adImpressionCallback: IAdsDelegateCallbacks.AdImpressionCallback?,
        bannerAdLoadedCallback: IAdsDelegateCallbacks.BannerAdLoadedCallback?,
        bannerAdFailedToLoadCallback: IAdsDelegateCallbacks.BannerAdFailedToLoadCallback?,
        bannerAdShownCallback: IAdsDelegateCallbacks.BannerAdShownCallback?,
        bannerAdResizedCallback: IAdsDelegateCallbacks.BannerAdResizedCallback?,
        evaluateDisplayAttemptCallback: IAdsDelegateCallbacks.EvaluateDisplayAttemptCallback?,
        startMediation: Boolean,
        firstSessionConfigTimeoutMs: Long,
        completionCallback: Runnable) {
        WildLogger.log("[Bridge] initialize project=$projectId environment=$environment", LogLevel.DEBUG)

        // Guards against a second construction; because the field is set before the manager
        // finishes, a call made while initialization is still running also lands here and
        // completes at once.
        if (wildlifeAdsManager != null) {
            WildLogger.log("[Bridge] initialize ignored; already initialized or initializing", LogLevel.WARNING)
            completionCallback.run()
            return
        }

        // Returns before assigning the manager, so the field stays null, setters keep buffering,
        // and a later initialize() call can try again.
        val activity: Activity = UnityPlayer.currentActivity ?: run {
            WildLogger.log("[Bridge] Unity activity is null", LogLevel.ERROR)
            completionCallback.run()
            return
        }

        this.adDisplayFailedCallback = adDisplayFailedCallback

        // The delegate receives every callback given here plus the high-value callback stored at
        // this moment; callbacks supplied later through setters do not reach it.
        val adsDelegate = UnityAdsDelegate(
            adCachedCallback = adCachedCallback,
            adClickedCallback = adClickedCallback,
            adClosedCallback = adClosedCallback,
            adDisplayedCallback = adDisplayedCallback,
            adDisplayFailedCallback = adDisplayFailedCallback,
            adRewardedCallback = adRewardedCallback,
            adImpressionCallback = adImpressionCallback,
            bannerAdLoadedCallback = bannerAdLoadedCallback,
            bannerAdFailedToLoadCallback = bannerAdFailedToLoadCallback,
            bannerAdShownCallback = bannerAdShownCallback,
            bannerAdResizedCallback = bannerAdResizedCallback,
            evaluateDisplayAttemptCallback = evaluateDisplayAttemptCallback,
            highValueAdCachedCallback = highValueAdCachedCallback
        )

        // From this assignment on, every setter sees a non-null manager and stops buffering, so
        // the flush below is the last use of the pending fields.
        wildlifeAdsManager = WildlifeAdsManager(activity)

        // Flush any params that were set before initialize was called, right after construction
        // and before the manager is initialized.
        pendingMetadata?.let { meta ->
            wildlifeAdsManager?.metadata?.let { applyMetadata(meta, it) }
        }
        pendingMetadata = null

        // Each pending field is forwarded and then nulled, so a value is never applied twice even
        // if initialize() were reached again.
        pendingConsent?.let { wildlifeAdsManager?.setUserConsent(it) }
        pendingConsent = null

        pendingChildDirected?.let { wildlifeAdsManager?.setChildDirected(it) }
        pendingChildDirected = null

        pendingCustomEventParams?.let { wildlifeAdsManager?.setCustomEventParams(it) }
        pendingCustomEventParams = null

        pendingExcludedEventParams?.let { wildlifeAdsManager?.setExcludedEventParams(it) }
        pendingExcludedEventParams = null

        pendingConfigParams?.let { wildlifeAdsManager?.setConfigParams(it) }
        pendingConfigParams = null

        // The accumulated set is turned into a list in set order; clearing it afterwards keeps the
        // buffer from leaking into later calls.
        if (pendingCreativeIds.isNotEmpty()) {
            wildlifeAdsManager?.setCreativeIds(pendingCreativeIds.toList())
            pendingCreativeIds.clear()
        }

        if (pendingStartCachingVideoAds) {
            wildlifeAdsManager?.startCachingVideoAds()
            pendingStartCachingVideoAds = false
        }

        // The listener field is left as is; it keeps the latest registration and is not used as a
        // pending buffer.
        offlineBypassListener?.let { wildlifeAdsManager?.setOfflineBypassListener(it) }

        // All pending settings are applied before this call, so the manager starts its
        // initialization with consent, metadata and parameters already in place.
        wildlifeAdsManager?.initialize(
            projectId, environment, playerId, activity, adsDelegate, startMediation, firstSessionConfigTimeoutMs) {
            WildLogger.log("[Bridge] initialization complete", LogLevel.INFO)
            isInitialized = true
            completionCallback.run()
        }
    }

    /**
     * Without a manager the completion callback runs immediately, so a caller waiting on it never
     * hangs.
     */
    @JvmStatic
    fun initializeMediation(completionCallback: Runnable) {
        WildLogger.log("[Bridge] initializeMediation", LogLevel.DEBUG)
        val manager = wildlifeAdsManager ?: run {
            WildLogger.log("[Bridge] initializeMediation before initialize; ignoring", LogLevel.WARNING)
            completionCallback.run()
            return
        }
        manager.initializeMediation { completionCallback.run() }
    }

    /**
     * Unlike the consent and parameter setters, a player id given before initialization completes
     * is dropped, not buffered.
     */
    @JvmStatic
    fun updatePlayerId(playerId: String?) {
        if (!isInitialized) return
        WildLogger.log("[Bridge] updatePlayerId", LogLevel.DEBUG)
        wildlifeAdsManager?.updatePlayerId(playerId)
    }

    /**
     * Before initialize() the value is buffered, and a later call before initialize() overwrites
     * it, so only the last consent flag reaches the manager.
     */
    @JvmStatic
    fun setUserConsent(hasConsent: Boolean) {
        WildLogger.log("[Bridge] setUserConsent has_consent=$hasConsent", LogLevel.DEBUG)
        val manager = wildlifeAdsManager
        if (manager != null) {
            manager.setUserConsent(hasConsent)
        } else {
            pendingConsent = hasConsent
        }
    }

    @JvmStatic
    fun setChildDirected(isChildDirected: Boolean) {
        WildLogger.log("[Bridge] setChildDirected is_child_directed=$isChildDirected", LogLevel.DEBUG)
        val manager = wildlifeAdsManager
        if (manager != null) {
            manager.setChildDirected(isChildDirected)
        } else {
            pendingChildDirected = isChildDirected
        }
    }

    /**
     * With a manager, each call replaces the creative ids with exactly this array; before it,
     * calls add to the pending set.
     */
    @JvmStatic
    fun setCreativeIds(creativeIds: Array<String>) {
        WildLogger.log("[Bridge] setCreativeIds count=${creativeIds.size}", LogLevel.DEBUG)
        val manager = wildlifeAdsManager
        if (manager != null) {
            manager.setCreativeIds(creativeIds.toList())
        } else {
            pendingCreativeIds.addAll(creativeIds)
        }
    }

    /**
     * Before a manager exists this only raises the pending flag; initialize() calls
     * startCachingVideoAds() once and clears it.
     */
    @JvmStatic
    fun startCachingVideoAds() {
        WildLogger.log("[Bridge] startCachingVideoAds", LogLevel.DEBUG)
        val manager = wildlifeAdsManager
        if (manager != null) {
            manager.startCachingVideoAds()
        } else {
            pendingStartCachingVideoAds = true
        }
    }

    /**
     * The whole metadata record is captured first so the same data can be applied now or replayed
     * by initialize() through applyMetadata().
     */
    @JvmStatic
    fun setMetadata(
        payingUser: Boolean,
        iapTotalSpendUsdCents: Int,
        playerFunnelStep: String?,
        playerCreationDate: String?,
        segmentName: String?,
        customValues: String?,
        playerSegment: String?,
    ) {
        WildLogger.log("[Bridge] setMetadata paying_user=$payingUser", LogLevel.DEBUG)
        val meta = PendingMetadata(
            payingUser,
            iapTotalSpendUsdCents,
            playerFunnelStep,
            playerCreationDate,
            segmentName,
            customValues,
            playerSegment,
        )
        // The manager's metadata object is read through the nullable manager, so a null here
        // covers both "no manager yet" and a manager that exposes no metadata.
        val metadata = wildlifeAdsManager?.metadata
        if (metadata == null) {
            // Manager isn't initialized yet — buffer it (flushed as soon as initialize runs).
            pendingMetadata = meta
            return
        }
        applyMetadata(meta, metadata)
    }

    /**
     * Every field of the record is written on each call, so values left out by a later
     * setMetadata() are cleared, not kept. For example, an empty segmentName sets segmentName to
     * null.
     */
    private fun applyMetadata(meta: PendingMetadata, metadata: IWildAdsMetadata) {
        metadata.payingUser = meta.payingUser
        metadata.iapTotalSpendUSDCents = meta.iapTotalSpendUsdCents
        // Null and empty both clear the field.
        metadata.playerFunnelStep =
            if (meta.playerFunnelStep.isNullOrEmpty()) null else meta.playerFunnelStep
        // An unparseable date becomes null through parseIso8601Metadata(), the same result as
        // sending no date.
        metadata.playerCreationDate =
            if (meta.playerCreationDate.isNullOrEmpty()) null
            else parseIso8601Metadata(meta.playerCreationDate)
        metadata.segmentName =
            if (meta.segmentName.isNullOrEmpty()) null else meta.segmentName
        metadata.playerSegment = parsePlayerSegment(meta.playerSegment)
        // removeAll() runs on every apply, even when customValues is empty, and before
        // applyCustomValues(), so the entries from this batch are written after it.
        metadata.removeAll()
        if (!meta.customValues.isNullOrEmpty()) {
            applyCustomValues(meta.customValues, metadata)
        }
    }

    /** Parses the serialized "key1|value1\nkey2|value2" string into a map. Empty -> empty map. */
    private fun parsePlayerSegment(serialized: String?): Map<String, String> {
        // Each line must split into exactly two parts, or it is skipped. For example,
        // "tier|gold\nbad" yields {tier=gold}. A repeated key keeps its last value.
        if (serialized.isNullOrEmpty()) return emptyMap()
        val result = mutableMapOf<String, String>()
        for (line in serialized.split("\n")) {
            if (line.isEmpty()) continue
            val parts = splitOnUnescapedPipes(line)
            if (parts.size != 2) continue
            result[unescapeWireValue(parts[0])] = unescapeWireValue(parts[1])
        }
        return result
    }

    /**
     * The pattern requires a literal Z and no fractional seconds, so strings with a numeric offset
     * or milliseconds fail to parse. The zone is fixed to UTC because the Z is matched as text,
     * not as a zone.
     */
    private val iso8601MetadataFormatter: SimpleDateFormat by lazy {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }

    /**
     * Parse exceptions are swallowed and mapped to null, so callers treat a bad date exactly like
     * a missing one.
     */
    private fun parseIso8601Metadata(value: String): Date? =
        runCatching { iso8601MetadataFormatter.parse(value) }.getOrNull()

    /**
     * Applies a serialized custom-values batch straight into IWildAdsMetadata's typed
     * store. Records are joined by "\n", each "type|key|value". type is one of s/i/d/b/t;
     * timestamp (t) travels as an ISO-8601 string like the dedicated creation-date field.
     */
    private fun applyCustomValues(serialized: String, metadata: IWildAdsMetadata) {
        // Records with a count of fields other than three, or with an empty type field, are
        // skipped one by one, so one bad line does not abort the batch.
        for (line in serialized.split("\n")) {
            if (line.isEmpty()) continue
            val parts = splitOnUnescapedPipes(line)
            if (parts.size != 3) continue
            // Only the first character of the type field counts, so "string|k|v" is treated like
            // "s|k|v". Unknown letters fall through the when and are ignored.
            val type = parts[0].firstOrNull() ?: continue
            val key = unescapeWireValue(parts[1])
            val value = unescapeWireValue(parts[2])
            // Values that fail to convert are dropped silently. For example, "i|level|12" calls
            // setInt(12, "level") while "i|level|x" sets nothing. For 'b', only the exact text
            // "true" is true, so "TRUE" stores false.
            when (type) {
                's' -> metadata.set(value, key)
                'i' -> value.toIntOrNull()?.let { metadata.setInt(it, key) }
                'd' -> value.toDoubleOrNull()?.let { metadata.setDouble(it, key) }
                'b' -> metadata.setBool(value == "true", key)
                't' -> parseIso8601Metadata(value)?.let { metadata.setDate(it, key) }
            }
        }
    }

    /** Splits a line on "|" but leaves "\|" (escaped pipe) intact; a trailing lone "\" is dropped. */
    private fun splitOnUnescapedPipes(line: String): List<String> {
        // The backslash and the character after it are both kept in the part, so
        // unescapeWireValue() can decode the escape afterwards. For example, a\|b|c splits into
        // a\|b and c, and those unescape to a|b and c.
        val parts = mutableListOf<String>()
        val current = StringBuilder()
        var escaped = false
        for (ch in line) {
            when {
                escaped -> {
                    current.append('\\')
                    current.append(ch)
                    escaped = false
                }
                // A backslash only sets the flag; it is written out, together with the next
                // character, in the escaped branch above.
                ch == '\\' -> escaped = true
                ch == '|' -> {
                    parts.add(current.toString())
                    current.setLength(0)
                }
                else -> current.append(ch)
            }
        }
        // The last part is added after the loop, so a line with no pipe yields one part and a
        // trailing pipe yields an empty last part. For example, "k|v|" gives three parts.
        parts.add(current.toString())
        return parts
    }

    /** Reverses the character-level escaping (`\|`, `\n`, `\\`); a trailing lone "\" is dropped. */
    private fun unescapeWireValue(s: String): String {
        // The result is built in a single pass with one flag, so a doubled backslash collapses to
        // one and cannot start a new escape.
        val result = StringBuilder(s.length)
        var escaped = false
        for (ch in s) {
            if (escaped) {
                when (ch) {
                    '|' -> result.append('|')
                    'n' -> result.append('\n')
                    '\\' -> result.append('\\')
                    else -> {
                        result.append('\\'); result.append(ch)
                    }
                }
                escaped = false
            } else if (ch == '\\') {
                escaped = true
            } else {
                result.append(ch)
            }
        }
        return result.toString()
    }

    /**
     * Rebuilds a map from parallel `keys`/`values` arrays, taking at most `count` entries.
     * Entries with an empty key are dropped.
     */
    private fun zipParams(keys: Array<String>?, values: Array<String>?, count: Int): Map<String, String> {
        // The count from the caller is trusted only up to the shorter array. For example, count 5
        // with three keys and two values yields at most two entries.
        if (keys == null || values == null || count <= 0) return emptyMap()
        val result = mutableMapOf<String, String>()
        for (i in 0 until minOf(count, keys.size, values.size)) {
            val key = keys[i]
            // A repeated key keeps the value of its last index, since later writes overwrite
            // earlier ones.
            if (key.isNotEmpty()) result[key] = values[i]
        }
        return result
    }

    /**
     * With a manager, only this call's pairs are passed on; before one, they are merged into the
     * pending map, with new values winning on shared keys. Unlike setConfigParams(), an empty
     * result is still forwarded.
     */
    @JvmStatic
    fun setCustomEventParams(keys: Array<String>, values: Array<String>, count: Int) {
        val params = zipParams(keys, values, count)
        val manager = wildlifeAdsManager
        if (manager != null) {
            manager.setCustomEventParams(params)
        } else {
            pendingCustomEventParams = (pendingCustomEventParams ?: emptyMap()) + params
        }
    }

    /**
     * Clears the buffer as well as the manager, so parameters set before initialize() do not come
     * back when it flushes.
     */
    @JvmStatic
    fun clearCustomEventParams() {
        pendingCustomEventParams = null
        wildlifeAdsManager?.clearCustomEventParams()
    }

    /**
     * Events tracked before a manager exists are dropped, not buffered.
     */
    @JvmStatic
    fun trackAppEvent(eventName: String, keys: Array<String>, values: Array<String>, count: Int) {
        wildlifeAdsManager?.trackAppEvent(eventName, zipParams(keys, values, count))
    }

    /**
     * hasRevenue carries whether revenue is known, because the revenue parameter is a non-null
     * Double. When it is false, revenue is ignored and null goes into the impression.
     */
    @JvmStatic
    fun logCustomImpression(
        source: String,
        adType: String,
        placement: String,
        providerPlacementId: String,
        isRtb: Boolean,
        revenue: Double,
        hasRevenue: Boolean,
        currency: String,
        keys: Array<String>,
        values: Array<String>,
        count: Int) {
        val manager = wildlifeAdsManager ?: run {
            WildLogger.log("[Bridge] logCustomImpression before initialize; dropped", LogLevel.WARNING)
            return
        }
        manager.logCustomImpression(CustomAdImpression(
            source,
            adType,
            placement,
            providerPlacementId,
            isRtb,
            if (hasRevenue) revenue else null,
            currency,
            zipParams(keys, values, count)))
    }

    @JvmStatic
    fun setConfigParams(keys: Array<String>, values: Array<String>, count: Int) {
        val params = zipParams(keys, values, count)
        // An empty map, from empty arrays, a count of zero or only empty keys, is a no-op, so it
        // never creates or replaces the pending map.
        if (params.isEmpty()) return
        val manager = wildlifeAdsManager
        if (manager != null) {
            manager.setConfigParams(params)
        } else {
            pendingConfigParams = (pendingConfigParams ?: emptyMap()) + params
        }
    }

    @JvmStatic
    fun removeConfigParams(keys: Array<String>) {
        val keySet = keys.toSet()
        if (keySet.isEmpty()) return
        val manager = wildlifeAdsManager
        if (manager != null) {
            manager.removeConfigParams(keySet)
        } else {
            // The pending map is only trimmed; if nothing was buffered it stays null, so removals
            // made before any set are not remembered for the manager.
            pendingConfigParams = pendingConfigParams?.minus(keySet)
        }
    }

    /**
     * Same buffering rule as removeConfigParams(): before initialize() it only trims what is
     * already pending.
     */
    @JvmStatic
    fun removeCustomEventParams(keys: Array<String>) {
        val keySet = keys.toSet()
        if (keySet.isEmpty()) return
        val manager = wildlifeAdsManager
        if (manager != null) {
            manager.removeCustomEventParams(keySet)
        } else {
            pendingCustomEventParams = pendingCustomEventParams?.minus(keySet)
        }
    }

    /**
     * An empty array is still forwarded or buffered, so it can replace an earlier exclusion set
     * with an empty one.
     */
    @JvmStatic
    fun setExcludedEventParams(keys: Array<String>) {
        val keySet = keys.toSet()
        val manager = wildlifeAdsManager
        if (manager != null) {
            manager.setExcludedEventParams(keySet)
        } else {
            pendingExcludedEventParams = keySet
        }
    }

    /**
     * Clears both the buffer and the manager's set, so no exclusion is flushed later.
     */
    @JvmStatic
    fun clearExcludedEventParams() {
        pendingExcludedEventParams = null
        wildlifeAdsManager?.clearExcludedEventParams()
    }


    /**
     * Returns false until initialization completes, even though the manager already exists during
     * initialization.
     */
    @JvmStatic
    fun evaluateShowRewardedButtonOpportunity(placementId: String?): Boolean {
        if (!isInitialized) return false
        return wildlifeAdsManager?.evaluateShowRewardedButtonOpportunity(placementId) ?: false
    }

    /**
     * mapAdType() turns unknown integers into INTERSTITIAL, so an out-of-range adType still
     * creates an opportunity.
     */
    @JvmStatic
    fun createAdOpportunity(
        adType: Int,
        placementId: String?,
        customParamKeys: Array<String>,
        customParamValues: Array<String>,
        customParamCount: Int
    ): String {
        WildLogger.log("[Show] createAdOpportunity placement=$placementId", LogLevel.DEBUG)
        // An empty string is the only signal to C# that no opportunity was created because no
        // manager exists.
        val manager = wildlifeAdsManager ?: return ""
        return manager.createAdOpportunity(
            mapAdType(adType),
            placementId,
            zipParams(customParamKeys, customParamValues, customParamCount)
        )
    }

    /**
     * Dropped silently when no manager exists; the same adType mapping as createAdOpportunity()
     * applies.
     */
    @JvmStatic
    fun logOpportunityFailed(
        opportunityId: String?,
        adType: Int,
        placementId: String?,
        errorReason: String?
    ) {
        wildlifeAdsManager?.logOpportunityFailed(opportunityId, mapAdType(adType), placementId, errorReason)
    }

    @JvmStatic
    fun reportRewardedButtonAnalytics(placementId: String?) {
        wildlifeAdsManager?.reportRewardedButtonAnalytics(placementId)
    }

    /**
     * Only stores the callback; see the field, since initialize() is where it is handed to the
     * delegate.
     */
    @JvmStatic
    fun setHighValueAdCachedCallback(
        callback: IAdsDelegateCallbacks.HighValueAdCachedCallback?) {
        this.highValueAdCachedCallback = callback
    }

    /**
     * Returns false before a manager exists; unlike the banner and limit queries, it is not gated
     * on isInitialized.
     */
    @JvmStatic
    fun hasHighValueAdCached(): Boolean {
        return wildlifeAdsManager?.hasHighValueAdCached() ?: false
    }

    @JvmStatic
    fun hasHighValueAdCached(minRevenue: Double): Boolean {
        return wildlifeAdsManager?.hasHighValueAdCached(minRevenue) ?: false
    }

    @JvmStatic
    fun checkRewardedAdFill(placementId: String?): Boolean {
        return wildlifeAdsManager?.checkRewardedAdFill(placementId) ?: false
    }

    @JvmStatic
    fun checkInterstitialAdFill(placementId: String?): Boolean {
        return wildlifeAdsManager?.checkInterstitialAdFill(placementId) ?: false
    }

    @JvmStatic
    fun getLogLevel(): String {
        return WildLogger.logLevel.name
    }

    /**
     * Falls back to "unknown" when Unity has no current activity, so C# always gets a string.
     */
    @JvmStatic
    fun getDeviceFormFactor(): String {
        return UnityPlayer.currentActivity?.let { WildAdsDevice.formFactor(it) } ?: "unknown"
    }

    /**
     * Wraps the C# callback so the manager's status object reaches C# as six plain arguments in a
     * fixed order.
     */
    @JvmStatic
    fun setOfflineBypassListener(callback: IAdCallbacks.OfflineBypassCallback) {
        WildLogger.log("[Bridge] setOfflineBypassListener", LogLevel.DEBUG)
        val bridgeListener = IOfflineBypassListener { status ->
            callback.onOfflineBypassChanged(
                status.isBypassing,
                status.airplaneMode,
                status.wifiEnabled,
                status.mobileDataEnabled,
                status.hasActiveNetwork,
                status.trigger
            )
        }
        // Stored before the manager is touched, so a registration made before initialize() is
        // attached by initialize() later.
        offlineBypassListener = bridgeListener
        wildlifeAdsManager?.setOfflineBypassListener(bridgeListener)
    }

    /**
     * Nulls the stored listener too, so a later initialize() does not attach a listener that was
     * cleared.
     */
    @JvmStatic
    fun clearOfflineBypassListener() {
        WildLogger.log("[Bridge] clearOfflineBypassListener", LogLevel.DEBUG)
        offlineBypassListener = null
        wildlifeAdsManager?.setOfflineBypassListener(null)
    }

    /**
     * Returns the status as "bypassing|airplane|wifi|mobileData|hasActiveNetwork|trigger".
     * With no manager it reports a non-bypassing status with all connectivity enabled.
     */
    @JvmStatic
    fun getOfflineBypassStatus(): String {
        // With no manager the default status is serialized, giving
        // "false|false|true|true|true|query". Booleans are written with toString, so C# must split
        // on "|" and compare against "true".
        val status = wildlifeAdsManager?.getOfflineBypassStatus()
            ?: OfflineBypassStatus(false, false, true, true, true, "query")
        return listOf(status.isBypassing, status.airplaneMode, status.wifiEnabled,
            status.mobileDataEnabled, status.hasActiveNetwork, status.trigger).joinToString("|")
    }

    /**
     * Returns false until initialization completes, like the other isInitialized-gated queries.
     */
    @JvmStatic
    fun isRewardedAdUnitLoaded(adUnitId: String): Boolean {
        if (!isInitialized) return false
        return wildlifeAdsManager?.isRewardedAdUnitLoaded(adUnitId) ?: false
    }

    @JvmStatic
    fun isInterstitialAdUnitLoaded(adUnitId: String): Boolean {
        if (!isInitialized) return false
        return wildlifeAdsManager?.isInterstitialAdUnitLoaded(adUnitId) ?: false
    }

    /**
     * The error fields are filled with neutral values (0, 0.0, empty strings) since there is no ad
     * info to report.
     */
    private fun notifyDisplayFailedBeforeInit(placementId: String?, adType: Int) {
        adDisplayFailedCallback?.onAdDisplayFailed(
            -1, "SDK not initialized", 0, 0.0, placementId, adType, "", "", "", "", ""
        )
    }

    /**
     * Before a manager exists, two notices go out: the per-call onError and the delegate-level
     * display-failed callback. After that, every manager callback is flattened into placement,
     * mediation code, revenue, ad type code, opportunity id, strategy name and three serialized ad
     * lists.
     */
    @JvmStatic
    fun showRewardedAd(
        placementId: String,
        opportunityId: String?,
        onAdRewarded: IAdCallbacks.AdInfoCallback,
        onAdClosed: IAdCallbacks.AdInfoCallback,
        onAdDisplayed: IAdCallbacks.DisplayedCallback,
        customParamKeys: Array<String>,
        customParamValues: Array<String>,
        customParamCount: Int,
        maxWaitMs: Long) {
        WildLogger.log("[Bridge] showRewardedAd placement=$placementId max_wait_ms=$maxWaitMs", LogLevel.DEBUG)

        if (wildlifeAdsManager == null) {
            onAdDisplayed.onError(placementId, 0, 0.0, 0, "", "", "", "", "", -1, "SDK not initialized")
            notifyDisplayFailedBeforeInit(placementId, mapAdTypeToInt(AdType.REWARDED))
            return
        }

        // A string that is not a valid UUID becomes null with no error, so the ad is shown as if
        // no opportunity id had been given.
        val oppId: UUID? = opportunityId?.let {
            runCatching { UUID.fromString(it) }.getOrNull()
        }

        // The callbacks report the placementId passed into this call rather than one taken from
        // adInfo. For that reason, callers can match results by the placement they asked for.
        wildlifeAdsManager?.showRewardedAd(
            placementId = placementId,
            opportunityId = oppId,
            onAdRewarded = { adInfo ->
                WildLogger.log("[Bridge] reward earned", LogLevel.DEBUG)
                onAdRewarded.onCallback(
                    placementId,
                    mapMediationIdToInt(adInfo.mediationId),
                    adInfo.revenue,
                    mapAdTypeToInt(adInfo.placementAdType),
                    adInfo.opportunityId,
                    serializeStrategy(adInfo),
                    serializeWildAdInfoList(adInfo.cachedInterstitialAdInfos),
                    serializeWildAdInfoList(adInfo.cachedRewardedAdInfos),
                    serializeWildAdInfoList(adInfo.displayedAdInfos)
                )
            },
            onAdClosed = { adInfo ->
                WildLogger.log("[Bridge] Rewarded ad closed", LogLevel.DEBUG)
                onAdClosed.onCallback(
                    placementId,
                    mapMediationIdToInt(adInfo.mediationId),
                    adInfo.revenue,
                    mapAdTypeToInt(adInfo.placementAdType),
                    adInfo.opportunityId,
                    serializeStrategy(adInfo),
                    serializeWildAdInfoList(adInfo.cachedInterstitialAdInfos),
                    serializeWildAdInfoList(adInfo.cachedRewardedAdInfos),
                    serializeWildAdInfoList(adInfo.displayedAdInfos)
                )
            },
            onAdDisplayed = { adInfo, error ->
                if (error != null) {
                    WildLogger.log("[Bridge] showRewardedAd failed reason=${error.message}", LogLevel.ERROR)
                    onAdDisplayed.onError(
                        placementId,
                        mapMediationIdToInt(adInfo.mediationId),
                        adInfo.revenue,
                        mapAdTypeToInt(adInfo.placementAdType),
                        adInfo.opportunityId,
                        serializeStrategy(adInfo),
                        serializeWildAdInfoList(adInfo.cachedInterstitialAdInfos),
                        serializeWildAdInfoList(adInfo.cachedRewardedAdInfos),
                        serializeWildAdInfoList(adInfo.displayedAdInfos),
                        mapAdErrorToCode(error),
                        error.message ?: "Unknown error"
                    )
                } else {
                    WildLogger.log("[Bridge] Rewarded ad shown successfully", LogLevel.DEBUG)
                    onAdDisplayed.onSuccess(
                        placementId,
                        mapMediationIdToInt(adInfo.mediationId),
                        adInfo.revenue,
                        mapAdTypeToInt(adInfo.placementAdType),
                        adInfo.opportunityId,
                        serializeStrategy(adInfo),
                        serializeWildAdInfoList(adInfo.cachedInterstitialAdInfos),
                        serializeWildAdInfoList(adInfo.cachedRewardedAdInfos),
                        serializeWildAdInfoList(adInfo.displayedAdInfos)
                    )
                }
            },
            customParams = zipParams(customParamKeys, customParamValues, customParamCount),
            maxWaitMs = maxWaitMs
        )
    }

    /**
     * Mirrors showRewardedAd() without a reward callback: the same pre-init failure path, the same
     * UUID handling and the same argument flattening.
     */
    @JvmStatic
    fun showInterstitialAd(
        placementId: String,
        opportunityId: String?,
        onAdClosed: IAdCallbacks.AdInfoCallback,
        onAdDisplayed: IAdCallbacks.DisplayedCallback,
        customParamKeys: Array<String>,
        customParamValues: Array<String>,
        customParamCount: Int,
        maxWaitMs: Long) {
        WildLogger.log("[Bridge] showInterstitialAd placement=$placementId max_wait_ms=$maxWaitMs", LogLevel.DEBUG)

        if (wildlifeAdsManager == null) {
            onAdDisplayed.onError(placementId, 0, 0.0, 0, "", "", "", "", "", -1, "SDK not initialized")
            notifyDisplayFailedBeforeInit(placementId, mapAdTypeToInt(AdType.INTERSTITIAL))
            return
        }

        val oppId: UUID? = opportunityId?.let {
            runCatching { UUID.fromString(it) }.getOrNull()
        }

        wildlifeAdsManager?.showInterstitialAd(
            placementId = placementId,
            opportunityId = oppId,
            onAdClosed = { adInfo ->
                WildLogger.log("[Bridge] Interstitial ad closed", LogLevel.DEBUG)
                onAdClosed.onCallback(
                    placementId,
                    mapMediationIdToInt(adInfo.mediationId),
                    adInfo.revenue,
                    mapAdTypeToInt(adInfo.placementAdType),
                    adInfo.opportunityId,
                    serializeStrategy(adInfo),
                    serializeWildAdInfoList(adInfo.cachedInterstitialAdInfos),
                    serializeWildAdInfoList(adInfo.cachedRewardedAdInfos),
                    serializeWildAdInfoList(adInfo.displayedAdInfos)
                )
            },
            onAdDisplayed = { adInfo, error ->
                if (error != null) {
                    WildLogger.log("[Bridge] showInterstitialAd failed reason=${error.message}", LogLevel.ERROR)
                    onAdDisplayed.onError(
                        placementId,
                        mapMediationIdToInt(adInfo.mediationId),
                        adInfo.revenue,
                        mapAdTypeToInt(adInfo.placementAdType),
                        adInfo.opportunityId,
                        serializeStrategy(adInfo),
                        serializeWildAdInfoList(adInfo.cachedInterstitialAdInfos),
                        serializeWildAdInfoList(adInfo.cachedRewardedAdInfos),
                        serializeWildAdInfoList(adInfo.displayedAdInfos),
                        mapAdErrorToCode(error),
                        error.message ?: "Unknown error"
                    )
                } else {
                    WildLogger.log("[Bridge] Interstitial ad shown successfully", LogLevel.DEBUG)
                    onAdDisplayed.onSuccess(
                        placementId,
                        mapMediationIdToInt(adInfo.mediationId),
                        adInfo.revenue,
                        mapAdTypeToInt(adInfo.placementAdType),
                        adInfo.opportunityId,
                        serializeStrategy(adInfo),
                        serializeWildAdInfoList(adInfo.cachedInterstitialAdInfos),
                        serializeWildAdInfoList(adInfo.cachedRewardedAdInfos),
                        serializeWildAdInfoList(adInfo.displayedAdInfos)
                    )
                }
            },
            customParams = zipParams(customParamKeys, customParamValues, customParamCount),
            maxWaitMs = maxWaitMs
        )
    }

    /**
     * Ignored until initialization completes; the position integer is mapped through
     * mapBannerAutoPosition(), so unknown values fall back to LEFT_RIGHT.
     */
    @JvmStatic
    fun showBanner(position: Int) {
        if (!isInitialized) return
        WildLogger.log("[Bridge] showBanner position=$position", LogLevel.DEBUG)
        val autoPosition = mapBannerAutoPosition(position)
        wildlifeAdsManager?.showBanner(autoPosition)
    }

    /**
     * Portrait and landscape positions are mapped separately, so each orientation can use its own
     * placement.
     */
    @JvmStatic
    fun showBannerWithPositions(portraitPosition: Int, landscapePosition: Int) {
        if (!isInitialized) return
        WildLogger.log("[Bridge] showBanner portrait_position=$portraitPosition landscape_position=$landscapePosition", LogLevel.DEBUG)
        val positions = BannerPositions(
            mapBannerAutoPosition(portraitPosition),
            mapBannerAutoPosition(landscapePosition)
        )
        wildlifeAdsManager?.showBanner(positions)
    }

    /**
     * For example, 3 maps to BOTTOM, while 7 or -1 fall through to LEFT_RIGHT.
     */
    private fun mapBannerAutoPosition(position: Int): BannerAutoPosition {
        return when (position) {
            0 -> BannerAutoPosition.LEFT_RIGHT
            1 -> BannerAutoPosition.TOP_BOTTOM
            2 -> BannerAutoPosition.TOP
            3 -> BannerAutoPosition.BOTTOM
            4 -> BannerAutoPosition.LEFT
            5 -> BannerAutoPosition.RIGHT
            else -> BannerAutoPosition.LEFT_RIGHT
        }
    }

    // x, y, width and height are fractions of the content view's size.
    @JvmStatic
    fun showHostedBanner(
        placementId: String,
        x: Double, y: Double,
        width: Double, height: Double,
        onError: IAdCallbacks.HostedBannerErrorCallback
    ) {
        // Not gated on isInitialized: it needs only a manager and an activity. The error reported
        // differs by which one is missing, and the manager check comes first.
        WildLogger.log("[Bridge] showBanner placement=$placementId", LogLevel.DEBUG)
        val manager = wildlifeAdsManager
        val activity = UnityPlayer.currentActivity
        if (manager == null || activity == null) {
            // Both failures pass through mapAdErrorToCode(), so C# gets the same integer codes
            // here as from display callbacks.
            val error = if (manager == null) AdError.MediationNotInitialized() else AdError.OpportunityFailed("no Unity activity")
            onError.onHostedBannerError(mapAdErrorToCode(error), error.message ?: "", placementId)
            return
        }
        // View lookup and view sizes are read on the Android UI thread, so the frame is computed
        // there and errors from this branch are reported from that thread.
        activity.runOnUiThread {
            val container = activity.findViewById<ViewGroup>(android.R.id.content)
            if (container == null) {
                val error = AdError.OpportunityFailed("no Unity view to host the banner in")
                onError.onHostedBannerError(mapAdErrorToCode(error), error.message ?: "", placementId)
                return@runOnUiThread
            }
            // The fractions are scaled to pixels and rounded. For example, x = 0.25 in a
            // 1080-pixel-wide container gives a left edge of 270, and width = 0.5 gives 540.
            val frame = HostedBannerFrame(
                (x * container.width).roundToInt(),
                (y * container.height).roundToInt(),
                (width * container.width).roundToInt(),
                (height * container.height).roundToInt(),
            )
            // Load or display errors from the manager come back through the same onError callback
            // as the setup failures above.
            manager.showBanner(placementId, frame) { error ->
                onError.onHostedBannerError(mapAdErrorToCode(error), error.message ?: "", placementId)
            }
        }
    }

    /**
     * Hosted banners are addressed by placement id and need only a manager, unlike the ungated
     * hideBanner()/destroyBanner() pair below.
     */
    @JvmStatic
    fun hideHostedBanner(placementId: String) {
        WildLogger.log("[Bridge] hideBanner placement=$placementId", LogLevel.DEBUG)
        wildlifeAdsManager?.hideBanner(placementId)
    }

    @JvmStatic
    fun destroyHostedBanner(placementId: String) {
        WildLogger.log("[Bridge] destroyBanner placement=$placementId", LogLevel.DEBUG)
        wildlifeAdsManager?.destroyBanner(placementId)
    }

    /**
     * Acts on the auto-positioned banner; ignored until initialization completes.
     */
    @JvmStatic
    fun hideBanner() {
        if (!isInitialized) return
        WildLogger.log("[Bridge] hideBanner", LogLevel.DEBUG)
        wildlifeAdsManager?.hideBanner()
    }

    /**
     * An empty array covers both "not initialized" and "no banner displayed", so C# must check the
     * length before reading a size.
     */
    @JvmStatic
    fun getDisplayedBannerSize(): DoubleArray {
        if (!isInitialized) return DoubleArray(0)

        return wildlifeAdsManager?.getDisplayedBannerSize()?.toUnityArray() ?: DoubleArray(0)
    }

    /**
     * Same empty-array rule as getDisplayedBannerSize(), applied to one hosted banner by placement
     * id.
     */
    @JvmStatic
    fun getDisplayedHostedBannerSize(placementId: String): DoubleArray {
        if (!isInitialized) return DoubleArray(0)

        return wildlifeAdsManager?.getDisplayedBannerSize(placementId)?.toUnityArray() ?: DoubleArray(0)
    }

    @JvmStatic
    fun destroyBanner() {
        if (!isInitialized) return
        WildLogger.log("[Bridge] destroyBanner", LogLevel.DEBUG)
        wildlifeAdsManager?.destroyBanner()
    }

    /**
     * Returns false and zero before initialization completes, so limits read as disabled until
     * then.
     */
    @JvmStatic
    fun isMaxImpressionsPerDayEnabled(placementId: String?, adType: Int): Boolean {
        if (!isInitialized) return false
        return wildlifeAdsManager?.isMaxImpressionsPerDayEnabled(placementId, mapAdType(adType)) ?: false
    }

    @JvmStatic
    fun getMaxViews(placementId: String?, adType: Int): Int {
        if (!isInitialized) return 0
        return wildlifeAdsManager?.getMaxViews(placementId, mapAdType(adType)) ?: 0
    }

    @JvmStatic
    fun getRemainingViews(placementId: String?, adType: Int): Int {
        if (!isInitialized) return 0
        return wildlifeAdsManager?.getRemainingViews(placementId, mapAdType(adType)) ?: 0
    }

    /**
     * Zero before initialization completes or when the manager returns nothing.
     */
    @JvmStatic
    fun getSecondsToResetImpressionCount(placementId: String?): Int {
        if (!isInitialized) return 0

        return wildlifeAdsManager?.getSecondsToResetImpressionCount(placementId) ?: 0
    }

    /**
     * Uses the same record format as the ad lists in show callbacks; an empty string means either
     * not initialized or an empty list.
     */
    @JvmStatic
    fun getPrioritizedRewardedAds(): String {
        if (!isInitialized) return ""
        return wildlifeAdsManager?.prioritizedRewardedAds?.let { serializeWildAdInfoList(it) } ?: ""
    }

    @JvmStatic
    fun getPrioritizedInterstitialAds(): String {
        if (!isInitialized) return ""
        return wildlifeAdsManager?.prioritizedInterstitialAds?.let { serializeWildAdInfoList(it) } ?: ""
    }

    /**
     * Ad unit ids are joined by newline, so an id containing a newline would split into two when
     * C# reads it.
     */
    @JvmStatic
    fun getInterstitialAdUnitIds(): String {
        if (!isInitialized) return ""
        return wildlifeAdsManager?.interstitialAdUnitIds?.joinToString("\n") ?: ""
    }

    @JvmStatic
    fun getRewardedAdUnitIds(): String {
        if (!isInitialized) return ""
        return wildlifeAdsManager?.rewardedAdUnitIds?.joinToString("\n") ?: ""
    }

    /**
     * Ignored until initialization completes.
     */
    @JvmStatic
    fun showDebugView() {
        if (!isInitialized) return
        WildLogger.log("[Bridge] showDebugView", LogLevel.DEBUG)
        wildlifeAdsManager?.showDebugView()
    }

    /**
     * Every integer other than 0, 1 and 2 becomes INTERSTITIAL, so a bad ad type from C# never
     * throws.
     */
    private fun mapAdType(adType: Int): AdType {
        return when (adType) {
            0 -> AdType.REWARDED
            1 -> AdType.INTERSTITIAL
            2 -> AdType.BANNER
            else -> AdType.INTERSTITIAL
        }
    }

    /**
     * The when is exhaustive over the enum with no else, so adding an AdType constant fails to
     * compile until it gets a code here.
     */
    private fun mapAdTypeToInt(adType: AdType): Int {
        return when (adType) {
            AdType.REWARDED -> 0
            AdType.INTERSTITIAL -> 1
            AdType.BANNER -> 2
        }
    }

    /**
     * -1 stands for a missing served ad type in the serialized lists.
     */
    private fun mapServedAdTypeToInt(adType: AdType?): Int {
        return adType?.let { mapAdTypeToInt(it) } ?: -1
    }

    /**
     * Exhaustive like mapAdTypeToInt(): a new MediationId will not compile without a code, and
     * changing a number changes what C# receives.
     */
    private fun mapMediationIdToInt(mediationId: MediationId): Int {
        return when (mediationId) {
            MediationId.LEVEL_PLAY -> 0
            MediationId.MAX -> 1
            MediationId.TEST_MEDIATION -> 3
            MediationId.HEADLESS -> 4
            MediationId.NONE -> 5
        }
    }

    /**
     * Subtypes not listed map to 99. Since the first matching is-check wins, a subtype of a listed
     * error gets its parent's code.
     */
    private fun mapAdErrorToCode(error: AdError): Int {
        return when (error) {
            is AdError.DisabledPlacement -> 0
            is AdError.AdNotReady -> 1
            is AdError.MediationNotInitialized -> 10
            is AdError.AdPresentationFailed -> 3
            is AdError.DailyLimitReached -> 5
            is AdError.BreaksIntervalRule -> 6
            is AdError.BreaksPayingUserRule -> 7
            is AdError.BreaksFirstSessionRule -> 8
            is AdError.MemoryLimitReached -> 9
            is AdError.ConfigNotReady -> 11
            is AdError.LoadCanceled -> 12
            is AdError.FailedToLoad -> 13
            is AdError.FailedToInitializeMediation -> 14
            is AdError.NotEnoughTimeInBackground -> 15
            is AdError.IncompatibleConfig -> 16
            is AdError.EvaluateDisplayFailed -> 17
            is AdError.MediationNoFill -> 18
            is AdError.AlreadyShowingAd -> 20
            is AdError.OpportunityFailed -> 21
            is AdError.InitializationSkipped -> 22
            is AdError.AdWithheld -> 23
            else -> 99
        }
    }

    /**
     * Exhaustive over AdNetwork with no else, so each new network constant needs a code before
     * this compiles.
     */
    private fun mapAdNetworkToInt(adNetwork: AdNetwork): Int {
        return when (adNetwork) {
            AdNetwork.AD_COLONY -> 0
            AdNetwork.AL_MEDIATION -> 1
            AdNetwork.APP_LOVIN -> 2
            AdNetwork.APPLOVIN_EXCHANGE -> 3
            AdNetwork.APS -> 4
            AdNetwork.BID_MACHINE -> 5
            AdNetwork.BIGO_ADS -> 6
            AdNetwork.CHART_BOOST -> 7
            AdNetwork.DIRECT_DEALS -> 8
            AdNetwork.DT_EXCHANGE -> 9
            AdNetwork.FACEBOOK -> 10
            AdNetwork.FYBER -> 11
            AdNetwork.ADMOB -> 12
            AdNetwork.HYPR_MX -> 13
            AdNetwork.IN_MOBI -> 14
            AdNetwork.IN_MOBI_NATIVE -> 15
            AdNetwork.IRON_SOURCE -> 16
            AdNetwork.LIFTOFF -> 17
            AdNetwork.MINTEGRAL -> 18
            AdNetwork.MOBILE_FUX -> 19
            AdNetwork.MOLOCO -> 20
            AdNetwork.OGURY -> 21
            AdNetwork.PANGLE -> 22
            AdNetwork.SCALEMONK -> 23
            AdNetwork.SMAAO -> 24
            AdNetwork.SUPER_AWESOME -> 25
            AdNetwork.TAP_JOY -> 26
            AdNetwork.TENCENT -> 27
            AdNetwork.UN -> 28
            AdNetwork.UNITY_ADS -> 29
            AdNetwork.VERVE -> 30
            AdNetwork.VUNGLE -> 31
            AdNetwork.YANDEX -> 32
            AdNetwork.UNKNOWN -> 33
        }
    }

    /**
     * Each ad becomes one line of ten pipe-separated fields in fixed order. Only creativeId is
     * sanitized, so C# relies on the other fields never holding "|" or a newline. An empty list
     * yields an empty string.
     */
    private fun serializeWildAdInfoList(ads: List<WildAdInfo>): String {
        return ads.joinToString("\n") { ad ->
            listOf(
                mapMediationIdToInt(ad.mediationId).toString(),
                ad.bidFloor.toString(),
                ad.adNetworkName.toString(),
                mapAdNetworkToInt(ad.adNetwork).toString(),
                ad.revenue.toString(),
                ad.precision.toString(),
                ad.adUnitId.toString(),
                mapAdTypeToInt(ad.adType).toString(),
                mapServedAdTypeToInt(ad.servedAdType).toString(),
                ad.creativeId.orEmpty().wireSafe()
            ).joinToString("|")
        }
    }

    /**
     * Replaces rather than escapes the delimiters, so the change is lossy. For example, a|b
     * followed by a newline and c becomes "a_b c", and unescapeWireValue() cannot restore it.
     */
    private fun String.wireSafe(): String =
        replace('|', '_').replace('\n', ' ')

    /**
     * Sends the enum constant's name, so renaming a constant changes the string C# receives.
     */
    private fun serializeStrategy(adInfo: AdOpportunityData): String =
        adInfo.impressionStrategy.name
}
