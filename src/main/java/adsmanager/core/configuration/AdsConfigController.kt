/*
 * Decides which WildAdsConfig the SDK runs on and keeps it fresh. At init an override config wins;
 * otherwise the config served by the configuration API is fetched (retrying network failures, up
 * to the first-session timeout); when it cannot be had
 * the last served config on disk, else the game's default config, is used and the controller is
 * degraded until a later recovery fetch succeeds. Every fetch is reported to
 * analytics. Foreground refreshes, player and param changes re-fetch in the background so the
 * disk copy is current; a recovery hands the fetched config to the manager.
 */
package adsmanager.core.configuration

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.analytics.SdkInitFailureReason
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.LogLevel
import adsmanager.core.debug.SdkDebugHooks
import adsmanager.core.utils.WildLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class AdsConfigController(
    private val configurationManager: IConfigurationManager,
    private val analytics: IAnalyticsReporter,
    private val scope: CoroutineScope,
    private val isMediationIncludedInBuild: (MediationId) -> Boolean,
) {
    sealed class InitResolution {
        data class Resolved(val config: WildAdsConfig) : InitResolution()
        data class Failed(val attempts: Int, val errorMessage: String, val reason: SdkInitFailureReason) : InitResolution()
    }

    private var projectId = ""
    private var environment = ""

    @Volatile
    var playerId: String = ""
        private set

    private var configParams: Map<String, String> = emptyMap()
    private var initConfig = InitConfig()
    private var refreshConfig = ConfigRefreshConfig()
    private var onConfigRecovered: ((WildAdsConfig) -> Unit)? = null
    private var fetchJob: Job? = null

    @Volatile
    private var stopped = false

    @Volatile
    private var fetchedAtMs: Long? = null

    val currentSource = MutableStateFlow(ConfigSource.REMOTE)

    /** True while the SDK runs on a config other than the served one; maybeRecover then fetches. */
    @Volatile
    var isDegraded = false
        private set

    fun initialize(projectId: String, sdkEnvironment: String, playerUserId: String) {
        this.projectId = projectId
        this.environment = sdkEnvironment
        this.playerId = playerUserId
    }

    fun setOnConfigRecovered(callback: (WildAdsConfig) -> Unit) {
        onConfigRecovered = callback
    }

    fun setMetadata(metadata: IWildAdsMetadata) = configurationManager.setMetadata(metadata)

    fun applyRefreshConfig(config: ConfigRefreshConfig) {
        refreshConfig = config
    }

    suspend fun resolveInitialConfig(
        playerUserId: String,
        overrideConfig: WildAdsConfig?,
        defaultConfig: WildAdsConfig?,
        configTimeoutMs: Long,
        onFailedAttempt: (Throwable, Int) -> Unit,
    ): InitResolution {
        playerId = playerUserId
        configurationManager.initialize(projectId, environment, playerUserId, emptyList())
        if (overrideConfig != null) return resolvedFrom(overrideConfig, ConfigSource.OVERRIDE)
        defaultConfig?.let { initConfig = it.initConfig }
        var attempts = 0
        var lastError: Throwable? = null
        val fetched = withTimeoutOrNull(if (configTimeoutMs > 0) configTimeoutMs else Long.MAX_VALUE) {
            while (attempts < initConfig.maxRetries.coerceAtLeast(1)) {
                attempts++
                try {
                    return@withTimeoutOrNull fetch(ConfigFetchTrigger.INIT)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    lastError = e
                    onFailedAttempt(e, attempts)
                    // A missing project or scope will not appear on a retry.
                    if (e is ConfigError.NotFound) break
                    delay(initConfig.retryDelayMs)
                }
            }
            null
        }
        if (fetched != null) return InitResolution.Resolved(fetched)
        val message = lastError?.message ?: "config fetch timed out after ${configTimeoutMs}ms"
        // The last served config kept on disk comes before the game's default.
        configurationManager.getCachedConfig(WildAdsConfig::class.java)?.let { cached ->
            WildLogger.log("[Config] using the cached config reason=$message", LogLevel.WARNING)
            isDegraded = true
            return resolvedFrom(cached, ConfigSource.CACHE)
        }
        if (defaultConfig != null) {
            WildLogger.log("[Config] using the default config reason=$message", LogLevel.WARNING)
            isDegraded = true
            return resolvedFrom(defaultConfig, ConfigSource.DEFAULT)
        }
        return InitResolution.Failed(attempts, message, SdkInitFailureReason.CONFIG_FETCH_ATTEMPT_FAILED)
    }

    /** A config not fetched now: its source is reported as the INIT fetch's. */
    private fun resolvedFrom(config: WildAdsConfig, source: ConfigSource): InitResolution {
        currentSource.value = source
        analytics.configFetch(config.mediation.name, playerId, source.value, ConfigFetchTrigger.INIT.value, 0, true, null, null)
        return InitResolution.Resolved(config)
    }

    /** Fetches the served config, reports the fetch, and refuses a mediation this build lacks. */
    private suspend fun fetch(trigger: ConfigFetchTrigger): WildAdsConfig {
        val start = System.currentTimeMillis()
        try {
            if (SdkDebugHooks.forceConfigError) throw ConfigError.NetworkError(Exception("forced config error"))
            val config = configurationManager.fetchConfig(WildAdsConfig::class.java)
            if (!isMediationIncludedInBuild(config.mediation)) {
                analytics.configInvalid(config.mediation.name, "mediation", config.mediation.name, "not_included_in_build")
                throw ConfigError.ApiResponseError("mediation ${config.mediation} is not included in this build")
            }
            fetchedAtMs = System.currentTimeMillis()
            currentSource.value = ConfigSource.REMOTE
            analytics.configFetch(config.mediation.name, playerId, ConfigSource.REMOTE.value, trigger.value, fetchedAtMs!! - start, true, null, null)
            return config
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            analytics.configFetch("", playerId, ConfigSource.REMOTE.value, trigger.value, System.currentTimeMillis() - start, false, e.javaClass.simpleName, e.message)
            throw e
        }
    }

    /** Starts one background fetch; a recovery hands a fetched config to the manager. */
    private fun fetchInBackground(trigger: ConfigFetchTrigger) {
        if (stopped || fetchJob?.isActive == true) return
        fetchJob = scope.launch {
            try {
                val config = fetch(trigger)
                if (isDegraded) {
                    isDegraded = false
                    onConfigRecovered?.invoke(config)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                WildLogger.log("[Config] background fetch failed trigger=${trigger.value} reason=${e.message}", LogLevel.WARNING)
            }
        }
    }

    /** Re-fetches on foreground when refresh is enabled and the config is older than the interval. */
    fun maybeRefreshOnForeground() {
        if (!refreshConfig.enabled) return
        val age = getConfigAgeMs() ?: return
        if (age >= refreshConfig.minIntervalSeconds * 1000) fetchInBackground(ConfigFetchTrigger.FOREGROUND)
    }

    fun maybeRecover() {
        if (isDegraded) fetchInBackground(ConfigFetchTrigger.RECOVERY)
    }

    fun updatePlayerId(playerId: String) {
        this.playerId = playerId
        configurationManager.updatePlayerId(playerId)
    }

    fun refreshForPlayerChange() = fetchInBackground(ConfigFetchTrigger.PLAYER_CHANGE)

    fun refreshForParamsChange() = fetchInBackground(ConfigFetchTrigger.PARAMS_CHANGE)

    /** Returns whether the stored params changed. */
    fun setConfigParams(params: Map<String, String>): Boolean = storeParams(configParams + params)

    /** Returns whether a stored param was removed. */
    fun removeConfigParams(keys: Set<String>): Boolean = storeParams(configParams - keys)

    private fun storeParams(params: Map<String, String>): Boolean {
        if (params == configParams) return false
        configParams = params
        configurationManager.setConfigParams(params)
        return true
    }

    fun stopFetching() {
        stopped = true
        fetchJob?.cancel()
    }

    fun getConfigAgeMs(): Long? = fetchedAtMs?.let { System.currentTimeMillis() - it }

    suspend fun fetchFreshConfig(): WildAdsConfig = fetch(ConfigFetchTrigger.DEBUG)

    fun enterDegradedStateForDebug() {
        isDegraded = true
    }
}
