/*
 * Fetches typed remote configurations over HTTP, keeps them decoded in an in-memory map keyed by
 * scope name, and mirrors each scope to a JSON file in app storage. initialize must run first. It
 * stores the project, environment and player IDs, loads the disk copies of the pre-cache types
 * into the map, and then starts a background fetch. Every fetch goes through fetchFromNetwork,
 * which builds a query URL from device, session, metadata and override values, awaits the call,
 * decodes each scope from the "configurations" object, and writes it to disk and then to the map.
 * getConfig falls back to a built-in default, fetchConfig throws on any gap, and getCachedConfig
 * never touches the network.
 */
package adsmanager.core.configuration

import adsmanager.core.api.IPlatformWrapper
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.LogLevel
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.telemetry.AdsTelemetry
import adsmanager.core.telemetry.NoOpAdsTelemetry
import adsmanager.core.telemetry.TelemetryErrorCode
import adsmanager.core.utils.DeviceFormFactor
import adsmanager.core.utils.WildAdsDeviceInfo
import adsmanager.core.utils.WildLogger
import android.content.Context
import android.os.Build
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Configuration Manager implementation for remote configuration fetching.
 *
 * Features:
 * - Concurrent-safe configuration cache guarded by a read-write lock
 * - Disk persistence of each configuration scope as a JSON file
 * - Background pre-caching of the configurations passed to [initialize]
 */
internal class ConfigurationManager(
    private val context: Context,
    private val platformWrapper: IPlatformWrapper,
    private val telemetry: AdsTelemetry = NoOpAdsTelemetry,
    private val memoryMonitor: IMemoryMonitor?,
) : IConfigurationManager {

    /**
     * Read by buildURL on each request. While it is null, paying_user is sent as false and no
     * ads_metadata_ params are added.
     */
    private var metadata: IWildAdsMetadata? = null

    /**
     * buildURL reads this on every request and appends "?" and the joined query, so a change
     * applies to the next fetch.
     */
    internal var baseURL = System.getProperty("adsmanager.config.base_url") ?: "https://configuration-api.example/v1/configurations"

    /**
     * Values are decoded config objects of different classes, keyed by the result of getScopeName.
     * Readers cast them back to the class they asked for.
     */
    private val cache = ConcurrentHashMap<String, Any>()
    /**
     * Every read and write of cache in this class goes through this lock, including the
     * single-entry writes in fetchFromNetwork, loadFromDisk and getConfig.
     */
    private val cacheLock = ReentrantReadWriteLock()

    private val cacheDirectoryName = "com.wildlife.platform.remoteconfigsdk.cache"

    /**
     * These stay empty until initialize runs, so a fetch made earlier sends empty project,
     * environment and player_id values.
     */
    private var projectId: String = ""
    private var environment: String = ""
    private var playerId: String = ""
    /** Config types pre-cached at initialize(), reused when [updatePlayerId] refreshes the cache. */
    private var preCacheConfigs: List<Class<*>> = emptyList()
    /** The latest pre-cache run; a new run cancels it so an older response cannot land last. */
    @Volatile
    private var preCacheJob: Job? = null

    /**
     * Computed on the first URL build and reused for the lifetime of this instance.
     */
    private val deviceForm: String by lazy { DeviceFormFactor.label(context) }

    /**
     * Raw override params supplied via [setConfigParams] and applied to every
     * request URL.
     */
    @Volatile
    private var configParams: Map<String, String> = emptyMap()

    /** Whole-call timeout for network requests, in seconds. */
    internal var requestTimeoutSeconds: Long = 15

    /**
     * Built lazily, so requestTimeoutSeconds is captured when the first request is made. Changing
     * it afterwards does not affect this client.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .callTimeout(requestTimeoutSeconds, TimeUnit.SECONDS)
            .build()
    }

    /**
     * ignoreUnknownKeys lets the server add fields to a scope without breaking the decoding of the
     * fields the config classes declare.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Each scope is stored as "<scopeName>.json" in this directory, which the init block creates
     * at construction so later writes have a parent.
     */
    private val cacheDirectory: File = File(context.filesDir, cacheDirectoryName)

    init {
        if (!cacheDirectory.exists()) {
            cacheDirectory.mkdirs()
        }
    }

    /**
     * Initialize the configuration manager with required parameters
     * @param projectId Project ID sent with configuration requests
     * @param environment Environment name
     * @param playerId Player identifier
     * @param preCacheConfigs Configs to pre-cache on initialization
     */
    override suspend fun initialize(
        projectId: String,
        environment: String,
        playerId: String,
        preCacheConfigs: List<Class<*>>
    ) {
        // These are stored before any I/O because buildURL reads them and updatePlayerId reuses
        // preCacheConfigs. The disk load then finishes synchronously before the fetch is launched,
        // so callers get the last persisted values at once, and a later network result overwrites
        // them.
        this.projectId = projectId
        this.environment = environment
        this.playerId = playerId
        this.preCacheConfigs = preCacheConfigs

        // Load cached configs from disk first
        loadFromDisk(preCacheConfigs)

        // Start pre-caching any provided configs
        startPreCaching(preCacheConfigs)
    }

    /**
     * Refresh the server-resolved configurations for a new player ID.
     *
     * The player ID is sent as the `player_id` query parameter (see [buildURL]),
     * so [preCacheConfigs] are re-fetched for the new identity.
     *
     * The cache is not cleared first: readers keep the previous value until the
     * fetch replaces each scope.
     */
    override fun updatePlayerId(playerId: String) {
        // The new ID is stored before the launch, so the fetch's buildURL sends it.
        // startPreCaching launches its own coroutine, so this call returns at once, and nothing is
        // fetched when preCacheConfigs is empty.
        this.playerId = playerId
        CoroutineScope(Dispatchers.IO).launch {
            startPreCaching(preCacheConfigs)
        }
    }

    /**
     * Set the ads metadata for configuration requests
     * @param metadata Ads metadata object
     */
    override fun setMetadata(metadata: IWildAdsMetadata) {
        // This only affects URLs built after the call. Requests already in flight keep the old
        // values.
        this.metadata = metadata
    }

    /**
     * Attach raw override query params to configuration-manager requests.
     *
     * Caching: a scope is cached locally, so plain [getCachedConfig] calls return
     * the previously fetched value. Re-run the fetch after changing params to
     * pick up a fresh server response.
     */
    override fun setConfigParams(params: Map<String, String>) {
        // The whole map is replaced. It is volatile so a URL being built on an IO thread sees the
        // latest assignment.
        configParams = params
    }

    /**
     * Cold path to fetch a configuration from the Configuration Manager API.
     * On a cache miss it falls back to the default configuration
     * ([createDefaultConfig]) rather than propagating a network/decode failure.
     *
     * - "No data in response" ⇒ ConfigError.NoData ⇒ default configuration.
     * - DNS / connectivity / any other network failure ⇒ ConfigError.NetworkError ⇒ default configuration.
     */
    suspend fun <T : Any> getConfig(configClass: Class<T>): T {
        val scopeName = getScopeName(configClass)

        // Check cache first
        val cachedConfig = cacheLock.read { cache[scopeName] }
        // Any entry counts as a hit, including a default cached by an earlier failure. Such a
        // scope is not refetched here until a pre-cache run or fetchConfig replaces it.
        if (cachedConfig != null) {
            @Suppress("UNCHECKED_CAST")
            return cachedConfig as T
        }

        // Fetch on a cache miss
        try {
            // Only this one scope is requested. On success, fetchFromNetwork has already put it on
            // disk and in the map, so the second read below finds it.
            fetchFromNetwork(listOf(configClass))

            val cached = cacheLock.read { cache[scopeName] }
            if (cached != null) {
                @Suppress("UNCHECKED_CAST")
                return cached as T
            }
            // Fetch succeeded but the response had no entry for this scope; fall through to defaults.
        } catch (e: ConfigError.NetworkError) {
            // NetworkError covers transport failures, unreadable bodies and non-404 HTTP errors,
            // which fetchFromNetwork already logged.
            WildLogger.log(
                "[Config] network error; using the default configuration reason=${e.message}",
                LogLevel.WARNING,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // NotFound, NoData, ApiResponseError and DecodingError land here, so every failure
            // path ends in the default configuration.
            WildLogger.log(
                "[Config] unexpected error; using the default configuration reason=${e.message}",
                LogLevel.WARNING,
            )
        }

        // No network data or an unexpected error; fall back to the default
        // configuration and cache it.
        val defaults = createDefaultConfig(configClass)
        // The default is cached so later calls return it without another fetch.
        // createDefaultConfig throws DecodingError for unsupported types, and that exception
        // leaves this method uncaught.
        cacheLock.write { cache[scopeName] = defaults }
        return defaults
    }

    /** Fetches a configuration from the network, bypassing the cache check. Throws on failure. */
    override suspend fun <T : Any> fetchConfig(configClass: Class<T>): T {
        // Unlike getConfig, errors from the fetch propagate, and a successful response without
        // this scope becomes ApiResponseError.
        fetchFromNetwork(listOf(configClass))
        val scopeName = getScopeName(configClass)
        return cacheLock.read { cache[scopeName] } as? T
            ?: throw ConfigError.ApiResponseError("Config not found in response for scope: $scopeName")
    }

    /**
     * Warm path for ad creation. Loads disk into memory, then reads memory, and never touches the network.
     * Returns null if no config is available yet.
     */
    override suspend fun <T : Any> getCachedConfig(configClass: Class<T>): T? {
        val scopeName = getScopeName(configClass)

        // Disk is reread on every call, so a file written by another fetch is picked up. If the
        // file is missing or fails to decode, the map entry stays as it was, and null is returned
        // only when neither source holds the scope.
        loadFromDisk(listOf(configClass))

        return cacheLock.read { cache[scopeName] } as? T
    }

    /**
     * For example, scope "ads-sdk" maps to cacheDirectory/ads-sdk.json.
     */
    private fun fileURL(scopeName: String): File =
        File(cacheDirectory, "$scopeName.json")

    /**
     * The content goes to "<name>.tmp" first and is then renamed over the target. If the rename
     * fails, the target is written directly and the temp file removed. I/O exceptions propagate to
     * the caller.
     */
    private fun writeAtomically(target: File, content: String) {
        val temporaryTarget = File(target.parentFile, "${target.name}.tmp")
        temporaryTarget.writeText(content)
        if (!temporaryTarget.renameTo(target)) {
            target.writeText(content)
            temporaryTarget.delete()
        }
    }

    /**
     * This runs on the caller's thread and does file I/O. Each scope loads independently, so a
     * missing or bad file skips only that scope.
     */
    private fun loadFromDisk(configs: List<Class<*>>) {
        for (configClass in configs) {
            val scopeName = getScopeName(configClass)
            val fileURL = fileURL(scopeName)

            if (fileURL.exists()) {
                try {
                    val jsonString = fileURL.readText()
                    val config = deserializeConfig(configClass, jsonString)

                    cacheLock.write {
                        cache[scopeName] = config
                    }
                } catch (_: ConfigError.DecodingError) {
                    // deserializeConfig already logged the decode failure.
                } catch (e: Exception) {
                    // Reaches here for read errors and anything else deserializeConfig did not
                    // wrap, for example an IOException from readText.
                    WildLogger.log(
                        "[Config] could not load from disk scope=$scopeName ${ConfigDecodeReason.of(e)}",
                        LogLevel.WARNING,
                    )
                }
            }
        }
    }

    /**
     * All types are requested in a single call. The coroutine runs in a fresh scope not tied to
     * any lifecycle, and failures are only logged, so callers of initialize and updatePlayerId
     * never see them.
     */
    private fun startPreCaching(configs: List<Class<*>>) {
        if (configs.isEmpty()) {
            return
        }

        preCacheJob?.cancel()
        preCacheJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                fetchFromNetwork(configs)
            } catch (e: Exception) {
                WildLogger.log("[Config] pre-caching failed reason=${e.message}", LogLevel.WARNING)
            }
        }
    }

    /**
     * Await an OkHttp [Call] without blocking a thread. The call is enqueued via
     * [FirebasePerfOkHttpClient]; cancelling the coroutine cancels the call.
     */
    private suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
        FirebasePerfOkHttpClient.enqueue(this, object : Callback {
            // The response is handed over open, and readBody later consumes its body.
            override fun onResponse(call: Call, response: Response) {
                cont.resume(response) { _: Throwable -> response.close() }
            }

            // A failure after cancellation is dropped because the continuation is already
            // finished.
            override fun onFailure(call: Call, e: IOException) {
                if (!cont.isCancelled) cont.resumeWithException(e)
            }
        })
        // Cancelling the awaiting coroutine cancels the OkHttp call. runCatching ignores any
        // exception thrown by cancel.
        cont.invokeOnCancellation { runCatching { cancel() } }
    }

    /**
     * Read the body of [response] inside [coroutineScope]. Returns null when the
     * response has no body.
     */
    private suspend fun Call.readBody(response: Response): String? = coroutineScope {
        // string() reads the whole body into memory.
        response.body?.string()
    }

    /**
     * A single request carries every requested scope. Any scope missing from the response is
     * skipped, not treated as an error, and callers detect it as an absent map entry.
     */
    private suspend fun fetchFromNetwork(configTypes: List<Class<*>>) {
        val scopeNames = configTypes.map { getScopeName(it) }
        val urlString = buildURL(scopeNames)
        // Only parameter names are logged, deduplicated in order. For example,
        // "?a=1&b=2&configuration_scopes=x&configuration_scopes=y" logs as
        // "a,b,configuration_scopes".
        val requestedParams = queryParamNames(urlString)
        WildLogger.log(
            "[Config] fetching scopes=$scopeNames params=$requestedParams",
            LogLevel.INFO,
        )

        val request = Request.Builder()
            .url(urlString)
            .build()
        val call = httpClient.newCall(request)

        val response = try {
            call.await()
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation from being reported as NetworkError.
            throw e // never convert cooperative cancellation into a network failure
        } catch (e: Exception) {
            WildLogger.log("[Config] fetch failed reason=${e.javaClass.simpleName}", LogLevel.ERROR)
            throw ConfigError.NetworkError(e)
        }

        // isSuccessful is true only for 2xx codes. Any other code throws NotFound or NetworkError
        // below.
        if (!response.isSuccessful) {
            val errorBody = try {
                // A body that cannot be read becomes descriptive text, so the HTTP error is still
                // reported.
                call.readBody(response) ?: "No error body"
            } catch (e: IOException) {
                "unreadable: $e"
            }
            // Only a 404 with a recognised message becomes NotFound. That path skips telemetry,
            // which every other HTTP error sends.
            val missingConfigCode = missingConfigCode(
                httpStatus = response.code,
                errorBody = errorBody,
            )
            if (missingConfigCode != null) {
                WildLogger.log(
                    "[Config] configuration does not exist cm_error=$missingConfigCode scopes=$scopeNames",
                    LogLevel.ERROR,
                )
                throw ConfigError.NotFound(missingConfigCode)
            }
            WildLogger.log(
                "[Config] fetch failed http_status=${response.code} reason=${response.message}",
                LogLevel.ERROR,
            )
            telemetry.reportError(
                TelemetryErrorCode.CONFIG_API_RESPONSE_ERROR,
                "config fetch returned HTTP ${response.code}",
            )
            throw ConfigError.NetworkError(
                Exception("Invalid response code from Configuration Manager: HTTP ${response.code}: ${response.message}. Body: $errorBody")
            )
        }

        // A missing body throws NoData, and a failed read throws NetworkError.
        val responseBody = try {
            call.readBody(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            WildLogger.log("Failed to read ads config response: $e", LogLevel.ERROR)
            throw ConfigError.NetworkError(e)
        }
            ?: throw ConfigError.NoData

        try {
            // Parse response
            val rootObject = json.parseToJsonElement(responseBody).jsonObject
            // The expected shape is {"configurations": {"<scopeName>": {...}}}. Without that key,
            // ApiResponseError is thrown and reported as a decode failure.
            val configurationsData = rootObject["configurations"]?.jsonObject
                ?: throw ConfigError.ApiResponseError("Missing 'configurations' key")

            // Process each config type
            for (configClass in configTypes) {
                val scopeName = getScopeName(configClass)
                // An absent scope leaves both its disk file and its map entry untouched.
                val scopeJsonElement = configurationsData[scopeName] ?: continue

                // The scope object is re-encoded on its own, so the file holds exactly what
                // loadFromDisk later decodes.
                val scopeJsonString = json.encodeToString(JsonElement.serializer(), scopeJsonElement)
                // Decoding happens before the write, so a scope that fails to decode never
                // replaces its file. The failure ends the loop: earlier scopes stay updated and
                // later ones are left unchanged.
                val config = deserializeConfig(configClass, scopeJsonString)

                // A failed disk write is only logged, and the map is still updated below.
                try {
                    writeAtomically(fileURL(scopeName), scopeJsonString)
                } catch (e: Exception) {
                    WildLogger.log(
                        "[Config] failed to write to disk scope=$scopeName reason=${e.message}",
                        LogLevel.WARNING,
                    )
                }

                cacheLock.write {
                    cache[scopeName] = config
                }
            }
        } catch (e: Exception) {
            // ConfigError values such as ApiResponseError or DecodingError keep their type. Parser
            // exceptions, for example from a non-JSON body, are wrapped as DecodingError before
            // being reported and rethrown.
            val configError = e as? ConfigError ?: ConfigError.DecodingError(e)
            telemetry.reportError(
                TelemetryErrorCode.CONFIG_DECODE_FAILED,
                "config decode failed ${ConfigDecodeReason.of(configError)}",
                configError,
            )
            throw configError
        }
    }

    /**
     * Returns the Configuration Manager code only for the HTTP 404
     * missing-configuration cases; all other responses yield null.
     */
    private fun missingConfigCode(httpStatus: Int, errorBody: String): String? {
        // For example, a 404 with {"message":"ProjectDoesNotExist"} returns that string. A 404
        // with any other message, or a 500, returns null.
        if (httpStatus != 404) {
            return null
        }
        // A body that is not JSON, not an object, or whose message is not a primitive gives null
        // instead of throwing.
        val message = runCatching {
            json.parseToJsonElement(errorBody)
                .jsonObject["message"]
                ?.jsonPrimitive
                ?.content
        }.getOrNull()
        return when (message) {
            "ConfigurationScopeDoesNotExist",
            "ProjectDoesNotExist" -> message
            else -> null
        }
    }

    /** URL query parameter names in request order for fetch diagnostics. */
    private fun queryParamNames(urlString: String): String =
        urlString
            .substringAfter('?', "")
            .split('&')
            .mapNotNull { it.substringBefore('=').takeIf(String::isNotEmpty) }
            .distinct()
            .joinToString(",")

    /**
     * Values are URL-encoded and joined in a fixed order: required fields, device info, session
     * info, metadata, scopes, then metadata entries. Overrides from applyConfigParamOverrides are
     * applied last. metadata and configParams are read at call time.
     */
    private suspend fun buildURL(scopes: List<String>): String {
        val queryItems = mutableListOf<String>()

        // System info is sourced via WildAdsDeviceInfo.
        val info = WildAdsDeviceInfo.getInstance(context)

        // Required
        queryItems.add("project=${queryValue(projectId)}")
        queryItems.add("client_version=1.24.2")
        // Changed by updatePlayerId, which is why that method refetches the cached scopes.
        queryItems.add("player_id=${queryValue(playerId)}")
        queryItems.add("platform=android")
        queryItems.add("environment=${queryValue(environment)}")

        // Device and system info
        queryItems.add("device_type=${queryValue(info.deviceType())}")
        queryItems.add("device_model=${queryValue(info.deviceModel())}")
        queryItems.add("device_form=${queryValue(deviceForm)}")
        queryItems.add("region=${queryValue(info.regionCode())}")
        queryItems.add("timezone=${queryValue(info.timeZoneName())}")
        queryItems.add("device_language=${queryValue(info.languageCode())}")
        queryItems.add("game_version=${queryValue(info.appVersion())}")
        queryItems.add("os_version=${queryValue(info.systemVersion())}")
        queryItems.add("build_number=${queryValue(info.appBuildNumber())}")

        // Session and install info tracked by the SDK
        queryItems.add("session_count=${platformWrapper.getSessionCount()}")
        queryItems.add("connection_type=${queryValue(info.connectionType())}")
        // Both values come from the platform wrapper on every request.
        queryItems.add("activate_date_timestamp=${platformWrapper.getActivateDateTimestamp()}")
        queryItems.add("platform_type=PLATFORM_TYPE_DEVICE")
        queryItems.add("fiu=${queryValue(platformWrapper.getFirstInstallId())}")

        // From metadata
        queryItems.add("paying_user=${metadata?.payingUser ?: false}")

        // Advertising ID availability
        queryItems.add("has_ad_id=${info.hasAdvertisingId()}")

        // System memory size, when a memory monitor is available
        memoryMonitor?.let { queryItems.add("system_memory_size=${it.getDeviceMemoryMB().third}") }

        // Scopes
        for (scope in scopes) {
            // The parameter is repeated once per scope. For example, [ads-sdk, wild-mediation]
            // gives configuration_scopes=ads-sdk&configuration_scopes=wild-mediation.
            queryItems.add("configuration_scopes=${queryValue(scope)}")
        }

        // Metadata entries as prefixed query params
        metadata?.let { meta ->
            val dict = meta.toDictionary()
            for ((key, value) in dict) {
                // For example, the entry tier=gold becomes ads_metadata_tier=gold.
                queryItems.add("ads_metadata_${queryValue(key)}=${queryValue(value)}")
            }
        }

        // Apply caller-supplied raw override params.
        val finalParams = applyConfigParamOverrides(queryItems, configParams)

        // For example, baseURL plus "?" plus "project=p&client_version=…" joined with "&".
        return "$baseURL?" + finalParams.joinToString("&")
    }

    private fun queryValue(value: Any?): String =
        URLEncoder.encode(value.toString(), "UTF-8").replace("+", "%20")

    private fun getScopeName(configClass: Class<*>): String {
        // Matching uses the simple name, not class identity. Two names have fixed scopes, and any
        // other class uses its lowercased simple name, so "FooConfig" gives "fooconfig".
        return when (configClass.simpleName) {
            "WildAdsConfig" -> "ads-sdk"
            "WildMediationConfig" -> "wild-mediation"
            else -> configClass.simpleName?.lowercase() ?: "unknown"
        }
    }

    /**
     * Dispatch is by simple name, and any failure is logged and rethrown as DecodingError. That
     * includes the unsupported-type error, which gets wrapped a second time.
     */
    private fun <T : Any> deserializeConfig(configClass: Class<T>, jsonString: String): T {
        return try {
            @Suppress("UNCHECKED_CAST")
            when (configClass.simpleName) {
                "WildAdsConfig" -> json.decodeFromString(WildAdsConfig.serializer(), jsonString) as T
                "WildMediationConfig" -> {
                    // Load the WildMediationConfig serializer through reflection
                    val clazz = Class.forName("adsmanager.core.configuration.WildMediationConfig")
                    // The static Companion field is read and its serializer() method invoked
                    // reflectively. A missing class or member throws, and the exception ends up as
                    // DecodingError.
                    val companionField = clazz.getDeclaredField("Companion")
                    val companion = companionField.get(null)
                    val serializerMethod = companion.javaClass.getMethod("serializer")
                    val serializer = serializerMethod.invoke(companion) as KSerializer<Any>
                    json.decodeFromString(serializer, jsonString) as T
                }
                else -> throw ConfigError.DecodingError(Exception("Unsupported config type: ${configClass.simpleName}"))
            }
        } catch (e: Exception) {
            val scopeName = getScopeName(configClass)
            WildLogger.log(
                "[Config] failed to deserialize scope=$scopeName ${ConfigDecodeReason.of(e)}",
                LogLevel.ERROR,
            )
            throw ConfigError.DecodingError(e)
        }
    }

    /**
     * Only the two known names have defaults. Any other type throws DecodingError, which getConfig
     * does not catch.
     */
    private fun <T : Any> createDefaultConfig(configClass: Class<T>): T {
        WildLogger.log(
            "[Config] creating the default configuration scope=${configClass.simpleName}",
            LogLevel.WARNING,
        )
        return when (configClass.simpleName) {
            "WildAdsConfig" -> {
                // The fallback has ads enabled, so ads are requested even without a server
                // response.
                @Suppress("UNCHECKED_CAST")
                // The fallback configuration requests ads.
                WildAdsConfig(enabled = true) as T
            }
            "WildMediationConfig" -> {
                // Load WildMediationConfig.Companion.DEFAULT through reflection
                try {
                    val clazz = Class.forName("adsmanager.core.configuration.WildMediationConfig")
                    val companionField = clazz.getDeclaredField("Companion")
                    val companion = companionField.get(null)
                    // DEFAULT is a static field of the outer class (@JvmField), read without an
                    // instance.
                    val defaultField = clazz.getDeclaredField("DEFAULT")
                    @Suppress("UNCHECKED_CAST")
                    defaultField.get(null) as T
                } catch (e: Exception) {
                    throw ConfigError.DecodingError(Exception("Failed to create default WildMediationConfig: ${e.message}"))
                }
            }
            else -> {
                throw ConfigError.DecodingError(Exception("Unsupported config type: ${configClass.simpleName}"))
            }
        }
    }

    /**
     * Returns the package version code as text, using longVersionCode on API 28 and above. Any
     * lookup failure returns "1".
     */
    private fun getAppBuildNumber(): String {
        return try {
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                context.packageManager.getPackageInfo(context.packageName, 0)
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toString()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toString()
            }
        } catch (e: Exception) {
            "1"
        }
    }

}
