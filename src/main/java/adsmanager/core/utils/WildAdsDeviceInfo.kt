/*
 * Gathers device, app, locale, network and advertising-ID facts from one process-wide instance
 * bound to the application context. Most getters read platform state on every call, while package
 * metadata is fetched once, lazily, and reused. Advertising-ID presence goes through one shared,
 * lazily started Deferred held in an AtomicReference, so hasAdvertisingId,
 * hasAdvertisingIdFromLastRead and refreshAdvertisingId all join the same in-flight read. The
 * finished answer of that read is cached in a volatile field for callers that cannot suspend.
 * advertisingId and isLATEnabled instead each make their own blocking lookup.
 */
package adsmanager.core.utils

import android.content.Context
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Provides device and app information.
 *
 * Usage:
 * ```kotlin
 * val deviceInfo = WildAdsDeviceInfo.getInstance(context)
 * val osVersion = deviceInfo.systemVersion()
 * ```
 */
internal class WildAdsDeviceInfo private constructor(
    private val context: Context,
) : IWildAdsDeviceInfo {
    /**
     * `null` until a shared advertising-ID read has finished with a definite answer;
     * afterwards the result of the most recent such read.
     */
    @Volatile
    private var lastFinishedAdvertisingIdRead: Boolean? = null

    /**
     * Computed on first access and then reused; any lookup failure yields null, which the version
     * getters turn into "0" or an empty string.
     */
    private val packageInfo: PackageInfo? by lazy {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: Exception) {
            null
        }
    }

    /** Scope for the shared advertising-ID read. */
    private val advertisingIdScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The shared advertising-ID read; concurrent callers join the one in flight instead of
     * each starting their own [AdvertisingIdClient.getAdvertisingIdInfo] call.
     */
    private val advertisingIdRead = AtomicReference<Deferred<Boolean>?>(null)

    // -- Always available (sync, no suspension) --

    override fun systemVersion(): String {
        return Build.VERSION.RELEASE
    }

    override fun appBuildNumber(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // longVersionCode exists from API 28 (P); older devices fall back to the int
            // versionCode, and missing package info gives "0".
            packageInfo?.longVersionCode?.toString() ?: "0"
        } else {
            @Suppress("DEPRECATION")
            packageInfo?.versionCode?.toString() ?: "0"
        }
    }

    override fun appBundle(): String {
        return context.packageName
    }

    override fun languageCode(): String {
        val locale = Locale.getDefault()
        val language = locale.language
        // Only Chinese keeps its script, so zh with script Hant gives "zh-Hant"; every other
        // language returns the bare code even when a script is set.
        return if (language == "zh" && locale.script.isNotEmpty()) {
            "$language-${locale.script}"
        } else {
            language
        }
    }

    override fun regionCode(): String {
        // A locale with no country reports "US".
        return Locale.getDefault().country.ifEmpty { "US" }
    }

    override fun deviceType(): String {
        return Build.MANUFACTURER
    }

    override fun deviceModel(): String {
        return Build.MODEL
    }

    override fun appVersion(): String {
        return packageInfo?.versionName ?: ""
    }

    override fun appVersionWithBuildNumber(): String {
        val version = appVersion()
        val build = appBuildNumber()
        // Equal strings are not repeated: version "7" with build "7" returns "7", while version
        // "1.2" with build "42" returns "1.2 (42)".
        if (build.isEmpty() || build == version) return version
        return "$version ($build)"
    }

    override fun vendorIdentifier(): String {
        // Settings.Secure.getString can return null, which becomes an empty string.
        return Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: ""
    }

    // -- Advertising info (blocking, call off main thread) --

    override fun advertisingId(): String {
        return try {
            // Blocks on Play Services; any exception, including Play Services being unavailable,
            // yields an empty ID.
            val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            info.id ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    override fun isLATEnabled(): Boolean {
        return try {
            // Makes its own lookup, separate from the shared read, so calling both this and
            // advertisingId costs two Play Services calls.
            val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            info.isLimitAdTrackingEnabled
        } catch (e: Exception) {
            true // Default to LAT enabled on error
        }
    }

    /** Waits at most [ADVERTISING_ID_TIMEOUT_MS] for the shared read. */
    override suspend fun hasAdvertisingId(): Boolean =
        hasAdvertisingId(ADVERTISING_ID_TIMEOUT_MS)

    /**
     * Waits at most [timeoutMs] for the shared advertising-ID read. Returns `false` when the
     * read times out or gives no usable ID.
     */
    internal suspend fun hasAdvertisingId(timeoutMs: Long): Boolean {
        val task = ongoingAdvertisingIdRead()
        // The timeout only stops this caller waiting; the shared read keeps running in
        // advertisingIdScope and still records its answer for later callers, and a timeout's null
        // becomes false.
        return withTimeoutOrNull(timeoutMs) { task.await() } ?: false
    }

    /**
     * The result of the last finished read. When none has finished yet, starts a shared read
     * without waiting for it.
     */
    internal fun hasAdvertisingIdFromLastRead(): Boolean? {
        // Reads the field after starting a read, so it returns null until some read has completed
        // with a definite answer.
        if (lastFinishedAdvertisingIdRead == null) ongoingAdvertisingIdRead()
        return lastFinishedAdvertisingIdRead
    }

    /** Starts a shared read if none is in flight, without waiting for it. */
    internal fun refreshAdvertisingId() {
        ongoingAdvertisingIdRead()
    }

    /**
     * Unlike hasAdvertisingIdFromLastRead, this never starts a read.
     */
    internal fun advertisingIdFromLastFinishedRead(): Boolean? = lastFinishedAdvertisingIdRead

    /**
     * Returns the already-running shared read, or (re)creates and starts one. The shared
     * Deferred is created with [CoroutineStart.LAZY] so a failed
     * [AtomicReference.compareAndSet] can `cancel()` the loser without having run any side
     * effects, and so the winner is not started until the reference has been published.
     */
    private fun ongoingAdvertisingIdRead(): Deferred<Boolean> {
        while (true) {
            val existing = advertisingIdRead.get()
            // A completed Deferred, including one that was cancelled or failed, is replaced, so
            // every call after completion triggers a fresh read.
            if (existing != null && !existing.isCompleted) return existing
            val fresh = advertisingIdScope.async(start = CoroutineStart.LAZY) {
                // Only definite answers update the cache; a null from readAdvertisingId keeps the
                // previous value, and the Deferred completes with false.
                readAdvertisingId()?.also { lastFinishedAdvertisingIdRead = it } ?: false
            }
            // The swap succeeds only if the reference still holds what was read above; if another
            // thread published a read meanwhile, the loop retries and joins that read.
            if (advertisingIdRead.compareAndSet(existing, fresh)) {
                fresh.start()
                return fresh
            } else {
                // Cancelling an unstarted lazy Deferred never runs readAdvertisingId, so a lost
                // race makes no Play Services call.
                fresh.cancel()
            }
        }
    }

    /**
     * Does this device expose a usable, non-blank, non-zero, LAT-off GAID? `false` if Play
     * Services is unusable, `null` on any other failure.
     */
    private fun readAdvertisingId(): Boolean? {
        return try {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            val gaid = info.id
            // True only when LAT is off and the ID is neither null, empty nor ZERO_ADVERTISING_ID;
            // for example LAT on with a real ID gives false.
            !info.isLimitAdTrackingEnabled && !gaid.isNullOrEmpty() && gaid != ZERO_ADVERTISING_ID
        } catch (e: Throwable) {
            // Catching Throwable also covers errors such as NoClassDefFoundError, a LinkageError,
            // when the ads identifier classes are absent, and these count as a definite false; the
            // two exceptions are matched by fully qualified class name; anything else counts as
            // unknown.
            if (e is LinkageError || e.javaClass.name in PLAY_SERVICES_UNUSABLE) false else null
        }
    }

    override fun timeZoneName(): String {
        return TimeZone.getDefault().id
    }

    /**
     * Runs on the IO dispatcher; a missing service, active network or capabilities object each
     * reports "offline".
     */
    override suspend fun connectionType(): String = withContext(Dispatchers.IO) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager ?: return@withContext "offline"

        val network = connectivityManager.activeNetwork ?: return@withContext "offline"
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return@withContext "offline"

        when {
            // Order matters: a network with both Wi-Fi and cellular transports reports "wifi", and
            // one with none of the three checked transports, such as Bluetooth only, reports
            // "offline".
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "wifi" // Treat ethernet as wifi
            else -> "offline"
        }
    }

    companion object {
        /**
         * Default wait in milliseconds for the parameterless hasAdvertisingId.
         */
        private const val ADVERTISING_ID_TIMEOUT_MS = 300L
        private const val ZERO_ADVERTISING_ID = "00000000-0000-0000-0000-000000000000"
        /**
         * A throwable whose class name is in this set makes readAdvertisingId return a definite
         * false instead of null.
         */
        private val PLAY_SERVICES_UNUSABLE = setOf(
            "com.google.android.gms.common.GooglePlayServicesNotAvailableException",
            "com.google.android.gms.common.GooglePlayServicesRepairableException",
        )
        @Volatile
        private var instance: WildAdsDeviceInfo? = null

        /**
         * Double-checked locking on the volatile field; only the first caller's context is used,
         * and the instance keeps its application context rather than the caller's.
         */
        fun getInstance(context: Context): WildAdsDeviceInfo =
            instance ?: synchronized(this) {
                instance ?: WildAdsDeviceInfo(context.applicationContext).also { instance = it }
            }
    }
}
