/*
 * Aggregates ad SDK telemetry in memory as counters and latency histograms keyed by metric name
 * plus tags, and exports them as OTLP metrics JSON over an injected transport, with error details
 * sent separately as OTLP log records. Callers record through countEvent and reportError, which
 * launch store writes on the shared scope. Flushes run from a repeating timer, from a debounce
 * after non-init writes, and from the background hook. storeLock guards the maps and window start,
 * while flushLock serialises flush, persist and spool adoption so only one of them moves data
 * between memory, spool and network at a time. start must supply an identity before any flush or
 * detail record can be sent.
 */
package adsmanager.core.telemetry

import adsmanager.core.analytics.CrashReportContext
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.analytics.SdkSessionKeys
import adsmanager.core.analytics.linkedCrashReportContext
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.TelemetryConfig
import adsmanager.core.internal.Clock
import adsmanager.core.internal.SystemClock
import adsmanager.core.utils.WildLogger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Both analytics and spool may be null. A null spool turns off persistence just as
 * config.spoolEnabled = false does, and a null analytics only skips the internalError forward in
 * reportError. The scope has no default, so every launched write, flush and timer lives as long as
 * the caller's scope.
 */
internal class OtlpAdsTelemetry(
    private val analytics: IAnalyticsReporter?,
    private val spool: TelemetrySpool?,
    private val crashContext: CrashReportContext = linkedCrashReportContext(),
    internal val transport: TelemetryTransport = OtlpHttpTransport(),
    private val sampler: TelemetrySampler = TelemetrySampler(),
    private val clock: Clock = SystemClock,
    private val scope: CoroutineScope,
    private val ioDispatcher: CoroutineContext = Dispatchers.IO,
) : AdsTelemetryController {
    /**
     * Replaced whole by applyConfig. Readers copy it into a local, as flushLocked does, when they
     * need one consistent value across suspensions.
     */
    @Volatile
    internal var config: TelemetryConfig = TelemetryConfig()

    /**
     * Stays null until start. While it is null, flushLocked returns false and recordDetail drops
     * the record.
     */
    @Volatile private var identity: TelemetryIdentity? = null
    /**
     * Detail records sent before setSessionKeys omit the runtime_id, user_id, fiu and
     * webview_version attributes.
     */
    @Volatile private var sessionKeys: SdkSessionKeys? = null

    /**
     * Held only for short, non-suspending map edits and never across I/O.
     */
    private val storeLock = Mutex()
    /**
     * Keeps a spool load, merge and save or clear from interleaving with another one. storeLock is
     * taken inside it, never the reverse.
     */
    private val flushLock = Mutex()
    /**
     * Monitor for flushJob and pendingDebounce, used only in non-suspending blocks because
     * synchronized cannot span a suspension.
     */
    private val timerLock = Any()

    // Series store — guarded by storeLock.
    private val counts = mutableMapOf<TelemetrySeriesKey, Long>()
    /**
     * Latency series. Keys here plus keys in counts are what the series cap is checked against.
     */
    private val histograms = mutableMapOf<TelemetrySeriesKey, TelemetryHistogram>()
    /**
     * Start of the current aggregation window in ms. 0 means nothing has opened a window yet, and
     * the first write sets it.
     */
    private var windowStartMs: Long = 0L

    // Per-run dedup: each error_code is counted/logged once per process.
    private val reportedCodes = ConcurrentHashMap.newKeySet<String>()

    /**
     * Ensures the saved spool is folded back in only once per process, so later flushes and
     * persists do not adopt the same snapshot twice.
     */
    private val spoolAdopted = AtomicBoolean(false)

    /**
     * The repeating flush loop; null or inactive means no timer is running.
     */
    @Volatile private var flushJob: Job? = null
    @Volatile private var pendingDebounce: Job? = null // pending debounced flush, if any

    /**
     * encodeDefaults writes default-valued fields into the payload, and explicitNulls = false
     * omits null fields, so an OtlpMetric carries only its sum or its histogram.
     */
    private val json = Json {
        encodeDefaults = true
        explicitNulls = false
    }

    override fun setSessionKeys(keys: SdkSessionKeys) {
        sessionKeys = keys
    }

    override fun start(
        identity: TelemetryIdentity,
    ) {
        // The sanitized copy is stored, while the rejected-tag count below is taken from the
        // identity as passed in.
        this.identity = identity.sanitized()
        val rejectedTagCount = identity.rejectedTagCount()
        // Adoption takes flushLock, so a flush that starts meanwhile waits for it. If a flush
        // adopted the spool first, this call does nothing.
        scope.launch {
            adoptSpooledCounts()
            if (rejectedTagCount > 0) {
                WildLogger.log("[Analytics] telemetry identity tags rejected count=$rejectedTagCount", LogLevel.DEBUG)
            }
        }
    }

    override fun applyConfig(config: TelemetryConfig) {
        val resolved = TelemetryConfigValidator.resolve(config, analytics)
        // Compared against the previous config before it is overwritten.
        val flushIntervalChanged = resolved.flushIntervalMs != this.config.flushIntervalMs
        this.config = resolved
        // Disabling only stops the timer. Series already stored stay in memory, and reportError
        // and countEvent stop adding more because they check enabled first.
        if (!resolved.enabled) {
            cancelTimer()
            return
        }
        // Turning init events off drops any init counts and durations stored but not yet flushed.
        if (!resolved.initEventsEnabled) {
            scope.launch { discardInitSeries() }
        }
        // A running timer reads the interval again on each tick.
        if (flushIntervalChanged || flushJob == null) {
            startTimer()
        }
    }

    /**
     * Runs under storeLock so it cannot race a snapshot or restore.
     */
    private suspend fun discardInitSeries() {
        storeLock.withLock {
            counts.keys.removeAll { it.metric == "wildlife.ads.sdk.init" }
            histograms.keys.removeAll { it.metric == "wildlife.ads.sdk.init.duration_ms" }
        }
    }

    // Never throws; each error code is reported once per run.
    override fun reportError(
        code: TelemetryErrorCode,
        message: String,
        throwable: Throwable?,
    ) {
        // runCatching is inline, so the bare returns inside it leave reportError itself.
        runCatching {
            // The code is marked before the enabled check. A code first seen while telemetry is
            // disabled still goes to analytics and the crash context, but it is never counted
            // later in the run.
            if (!reportedCodes.add(code.name)) return // already reported this run
            val boundedMessage = message.take(MAX_MESSAGE_CHARS)
            analytics?.internalError(code.source, code.name, boundedMessage)
            crashContext.logError(code.name, boundedMessage)
            // The analytics and crash-context forwards above happen regardless of config;
            // everything below needs telemetry enabled.
            if (!config.enabled) return
            // Sampling is rolled here for each report, unlike the event cohort, which is fixed
            // once per process.
            val wantsDetail = config.detailEnabled &&
                sampler.isSampledIn(config.detailSamplingRate)
            scope.launch {
                increment("wildlife.ads.sdk.error", "error_code", code.name)
                if (wantsDetail) recordDetail(code, boundedMessage, throwable)
                scheduleDebouncedFlush()
            }
        }.onFailure { failure ->
            // Reporter must never throw — but never silent either.
            WildLogger.log("[Analytics] telemetry report failed reason=${failure.javaClass.simpleName}", LogLevel.DEBUG)
        }
    }

    override fun countEvent(eventName: String, params: Map<String, String>) {
        runCatching {
            if (!config.enabled) return
            // Unknown event names yield null and are dropped without logging.
            val event = TelemetryEvent.forAnalyticsEvent(eventName) ?: return

            // Init events bypass sampling, and only initEventsEnabled decides for them. Other
            // events need eventsEnabled and membership in the per-process cohort.
            val cohortAllowed = if (event.isInitEvent) {
                config.initEventsEnabled
            } else {
                config.eventsEnabled && isSampledInForEvents()
            }
            if (!cohortAllowed) return

            // Map raw param values to governed tag values before storing.
            val tags = event.fixedTags + event.tagParams.map { p -> event.tagFor(p, params[p] ?: "") }
            // A missing or non-numeric duration gives null. The event is still counted, but no
            // histogram value is recorded.
            val durationMs = event.durationParam?.let { params[it]?.toLongOrNull() }
            // Init events don't schedule a debounced flush.
            scope.launch {
                // The count and the duration share the same tags, so they line up series for
                // series in the export.
                increment(TelemetrySeriesKey(event.metric, tags))
                if (durationMs != null) {
                    event.durationMetric?.let { record(TelemetrySeriesKey(it, tags), durationMs) }
                }
                if (!event.isInitEvent) scheduleDebouncedFlush()
            }
        }.onFailure { failure ->
            WildLogger.log("[Analytics] telemetry event failed reason=${failure.javaClass.simpleName}", LogLevel.DEBUG)
        }
    }

    // Event cohort is decided once per process.
    private fun isSampledInForEvents(): Boolean =
        eventCohort ?: sampler.isSampledIn(config.eventSamplingRate).also { eventCohort = it }

    /**
     * Null until the first non-init event. After that every call returns the same answer, so a
     * sampled-out process never counts non-init events.
     */
    @Volatile private var eventCohort: Boolean? = null

    /**
     * Order matters here. persist moves live series into the spool, then flush merges the spool
     * with the now-empty store and sends it. On delivery the spool is cleared, and on a retryable
     * failure the data stays spooled.
     */
    override fun onBackground() {
        cancelTimer()
        scope.launch {
            persist()
            flush()
        }
    }

    /**
     * startTimer ignores the call when a timer is already active, so repeated foreground events
     * start only one loop.
     */
    override fun onForeground() {
        if (config.enabled) startTimer()
    }

    // ─── Series store ────────────────────────────────────────────────────────────

    private suspend fun increment(metric: String, tagKey: String, code: String) {
        // The tag value passes through TelemetryTags.value, which is why the flush-failure and
        // spool-full reasons can be passed as raw strings.
        increment(TelemetrySeriesKey.of(metric, tagKey, TelemetryTags.value(code)))
    }

    private suspend fun increment(key: TelemetrySeriesKey) {
        storeLock.withLock {
            // The first write into an empty store opens the window.
            if (windowStartMs == 0L) windowStartMs = clock.nowMs()
            val isNewSeries = key !in counts
            // Existing series keep counting past the cap, and only a write that would create a new
            // series is diverted. With maxSeriesPerSession 3 and two counters plus one histogram
            // stored, a new counter key bumps the dropped counter instead.
            if (isNewSeries && seriesCountLocked() >= config.maxSeriesPerSession) {
                bumpSeriesCapLocked()
            } else {
                counts[key] = (counts[key] ?: 0L) + 1L
            }
        }
    }

    /**
     * Reads the same combined total that the cap uses.
     */
    internal suspend fun storeSizeForTest(): Int =
        storeLock.withLock { seriesCountLocked() }

    /** Shared by [increment] and [record] so both count against one cap. */
    private fun seriesCountLocked(): Int = counts.size + histograms.size

    /** Counts a cap-blocked write under `wildlife.ads.sdk.error.dropped{SERIES_CAP}` — volume is a signal. */
    private fun bumpSeriesCapLocked() {
        // The dropped-counter key is added even when the cap is reached, so the store can hold one
        // series more than maxSeriesPerSession.
        val droppedKey = TelemetrySeriesKey.of(
            "wildlife.ads.sdk.error.dropped",
            "reason",
            TelemetryTags.value("SERIES_CAP"),
        )
        counts[droppedKey] = (counts[droppedKey] ?: 0L) + 1L
    }

    /**
     * Uses the same cap rule as increment, but checks for the key in histograms. A key stored only
     * as a counter still counts as a new histogram series.
     */
    private suspend fun record(key: TelemetrySeriesKey, valueMs: Long) {
        storeLock.withLock {
            if (windowStartMs == 0L) windowStartMs = clock.nowMs()
            val isNewSeries = key !in histograms
            if (isNewSeries && seriesCountLocked() >= config.maxSeriesPerSession) {
                bumpSeriesCapLocked()
            } else {
                // The result of record replaces the map entry, and EMPTY seeds a series' first
                // sample.
                histograms[key] = (histograms[key] ?: TelemetryHistogram.EMPTY).record(valueMs)
            }
        }
    }

    // ─── Error detail records ────────────────────────────────────────────────────

    /** Direct best-effort send — never enters the aggregation store; failures are logged and dropped. */
    private fun recordDetail(code: TelemetryErrorCode, message: String, throwable: Throwable?) {
        // Captured once so the launched send uses the identity present at report time. Without an
        // identity nothing is sent.
        val currentIdentity = identity ?: return
        // Keeps only stack frame lines starting with "at ", which removes the exception message
        // and "Caused by" headers, then cuts the text to MAX_STACK_CHARS.
        val stack = throwable?.stackTraceToString()
            ?.lineSequence()
            ?.filter { it.trimStart().startsWith("at ") }
            ?.joinToString("\n")
            ?.take(MAX_STACK_CHARS)
        scope.launch {
            // OTLP timestamps are nanoseconds written as decimal strings, so 1_500 ms becomes
            // "1500000000".
            val nowNs = (clock.nowMs() * 1_000_000L).toString()
            val attributes = buildList {
                add(OtlpAttribute("error_code", OtlpAnyValue(TelemetryTags.value(code.name))))
                add(OtlpAttribute("error_source", OtlpAnyValue(TelemetryTags.value(code.source))))
                add(OtlpAttribute("game_id", OtlpAnyValue(currentIdentity.gameId)))
                add(OtlpAttribute("sdk_environment", OtlpAnyValue(currentIdentity.sdkEnvironment)))
                add(OtlpAttribute("platform", OtlpAnyValue(currentIdentity.platform)))
                add(OtlpAttribute("sdk_version", OtlpAnyValue(currentIdentity.sdkVersion)))
                // Session correlation keys, when known.
                sessionKeys?.let { keys ->
                    add(OtlpAttribute("runtime_id", OtlpAnyValue(TelemetryTags.value(keys.runtimeId))))
                    add(OtlpAttribute("user_id", OtlpAnyValue(TelemetryTags.value(keys.playerId))))
                    add(OtlpAttribute("fiu", OtlpAnyValue(TelemetryTags.value(keys.firstInstallId))))
                    add(OtlpAttribute("webview_version", OtlpAnyValue(TelemetryTags.value(keys.webViewVersion))))
                }
                stack?.let { add(OtlpAttribute("error.stack", OtlpAnyValue(it))) }
            }
            val request = OtlpLogsRequest(
                resourceLogs = listOf(
                    OtlpResourceLogs(
                        resource = OtlpResource(currentIdentity.resourceAttributes()),
                        scopeLogs = listOf(
                            OtlpScopeLogs(
                                listOf(
                                    OtlpLogRecord(
                                        timeUnixNano = nowNs,
                                        observedTimeUnixNano = nowNs,
                                        body = OtlpAnyValue(message),
                                        attributes = attributes,
                                    ),
                                ),
                            ),
                        ),
                    ),
                ),
            )
            // An encode failure is logged and the record abandoned. Details are never retried or
            // spooled.
            val body = runCatching { json.encodeToString(OtlpLogsRequest.serializer(), request) }
                .getOrElse { failure ->
                    WildLogger.log(
                        "[Analytics] telemetry detail encode failed reason=${failure.javaClass.simpleName}",
                        LogLevel.DEBUG,
                    )
                    return@launch
                }
            // The post runs on ioDispatcher, and any result other than Delivered is only logged.
            val result = withContext(ioDispatcher) { transport.postLogs(body) }
            if (result is TelemetryExportResult.Delivered) {
                WildLogger.log(
                    "[Analytics] telemetry detail sent error_code=${code.name}",
                    LogLevel.DEBUG,
                )
            } else {
                WildLogger.log(
                    "[Analytics] telemetry detail not delivered error_code=${code.name}",
                    LogLevel.DEBUG,
                )
            }
        }
    }

    // ─── Flush timer ─────────────────────────────────────────────────────────────

    private suspend fun scheduleDebouncedFlush() {
        // Coalesces bursts. The first write schedules a flush DEBOUNCE_MS later, and later writes
        // in that span are absorbed, so ten errors within two seconds cause one flush.
        synchronized(timerLock) {
            if (pendingDebounce?.isActive == true) return // already scheduled — absorbed
            // launch returns its Job at once, so storing it under the lock leaves no gap between
            // the check and the assignment.
            pendingDebounce = scope.launch {
                delay(DEBOUNCE_MS)
                // A false flush falls back to persisting to the spool, whether from no identity,
                // disabled telemetry or a failed send. true also covers the case where there was
                // nothing to send.
                if (!flush()) persist()
            }
        }
    }

    /**
     * No-op while telemetry is disabled or a timer is active. An interval change therefore takes
     * effect at the loop's next delay rather than by restarting it.
     */
    private fun startTimer() {
        synchronized(timerLock) {
            if (!config.enabled) return
            if (flushJob?.isActive == true) return

            flushJob = scope.launch {
                while (isActive) {
                    // config is read on every iteration, which is how a new flushIntervalMs
                    // reaches a running loop.
                    delay(config.flushIntervalMs)
                    // NonCancellable lets a flush in progress finish after cancelTimer, so
                    // snapshot and restore are never cut halfway. The loop then ends on its next
                    // isActive check.
                    withContext(NonCancellable) { flush() }
                }
            }
        }
    }

    /**
     * Only the periodic loop is cancelled; a pending debounced flush still runs.
     */
    private fun cancelTimer() {
        synchronized(timerLock) {
            flushJob?.cancel()
            flushJob = null
        }
    }

    // ─── Flush ───────────────────────────────────────────────────────────────────

    internal suspend fun flush(): Boolean = flushLock.withLock { flushLocked() }

    // Adopts spooled counts, merges the spool with the live snapshot and exports the result.
    private suspend fun flushLocked(): Boolean {
        // Returning false here makes the debounce path persist instead.
        val currentIdentity = identity ?: return false
        if (!config.enabled) return false
        val currentConfig = config
        // One config copy picks both the spool and the collector URL, so a concurrent applyConfig
        // cannot switch them mid-flush.
        val activeSpool = spoolIfEnabled(currentConfig)
        // Adoption also runs here, so the first flush of a run includes spooled counts even if
        // start's launch has not run yet. The compare-and-set keeps it to a single adoption.
        adoptSpooledCountsLocked()
        // The snapshot empties the live store. From here the data exists only in liveSnapshot
        // until it is delivered, restored or dropped.
        val liveSnapshot = storeLock.withLock { snapshotLocked() }
        // After adoption this reads only what persist saved during this run, because consume
        // already removed the adopted snapshot.
        val spooled = withContext(ioDispatcher) { activeSpool?.load() }
        // If both sources are empty there is nothing to send, which counts as success.
        val merged = TelemetrySnapshot.merge(spooled, liveSnapshot) ?: return true

        val body = runCatching {
            json.encodeToString(OtlpMetricsRequest.serializer(), buildRequest(currentIdentity, merged))
        }.getOrElse { failure ->
            WildLogger.log(
                "[Analytics] telemetry encode failed reason=${failure.javaClass.simpleName}",
                LogLevel.DEBUG,
            )
            null
        }
        // A null body from an encode failure skips the network and takes the retry branch below.
        val result = body?.let { withContext(ioDispatcher) { transport.postMetrics(currentConfig.collectorUrl, it) } }

        return when (result) {
            is TelemetryExportResult.Delivered -> {
                // The delivered payload included the spooled data, so the spool is cleared to
                // avoid sending it twice.
                withContext(ioDispatcher) { activeSpool?.clear() }
                WildLogger.log(
                    "[Analytics] telemetry flushed series=${merged.counts.size + merged.histograms.size}",
                    LogLevel.DEBUG,
                )
                true
            }

            is TelemetryExportResult.Rejected -> {
                // Don't retry deterministic rejections; count the loss, drop the spool.
                increment(
                    "wildlife.ads.sdk.error.dropped",
                    "reason",
                    "FLUSH_FAILED_PERMANENTLY",
                )
                // Both the live snapshot and the spooled data are discarded. Only the single
                // dropped-counter increment remains in memory to mark the loss.
                withContext(ioDispatcher) { activeSpool?.clear() }
                false
            }

            else -> {
                // Retryable or encode failure: restore and keep the snapshot for next time.
                if (liveSnapshot != null) storeLock.withLock { restoreLocked(liveSnapshot) }
                // Only the live part is put back. Spooled data was never removed from the spool,
                // so it is retried from there.
                false
            }
        }
    }

    /**
     * Caller must hold storeLock. Returns null for an empty store; otherwise it moves everything
     * into a wire-keyed snapshot and resets the store and window.
     */
    private fun snapshotLocked(): TelemetrySnapshot? {
        if (counts.isEmpty() && histograms.isEmpty()) return null
        // Falls back to now when no window start is recorded, which gives a zero-length window.
        val windowStart = if (windowStartMs == 0L) clock.nowMs() else windowStartMs
        val now = clock.nowMs()
        val wireCounts = counts.mapKeys { (key, _) -> TelemetrySnapshot.encodeKey(key) }
        val wireHistograms = histograms.mapKeys { (key, _) -> TelemetrySnapshot.encodeKey(key) }
        val snapshot = TelemetrySnapshot(
            windowStartMs = windowStart,
            windowEndMs = now,
            counts = wireCounts,
            histograms = wireHistograms,
        )
        counts.clear()
        histograms.clear()
        windowStartMs = 0L
        return snapshot
    }

    /**
     * Caller must hold storeLock. Values are added rather than overwritten, so counts written
     * while the snapshot was away are kept: restoring 3 onto a live 2 gives 5.
     */
    private fun restoreLocked(snapshot: TelemetrySnapshot) {
        for ((encodedKey, value) in snapshot.counts) {
            // Keys that fail to decode are skipped, and their values are lost.
            val key = TelemetrySnapshot.decodeKey(encodedKey) ?: continue
            counts[key] = (counts[key] ?: 0L) + value
        }
        for ((encodedKey, value) in snapshot.histograms) {
            val key = TelemetrySnapshot.decodeKey(encodedKey) ?: continue
            // Histograms are merged with plus, with the existing entry on the left.
            histograms[key] = histograms[key]?.plus(value) ?: value
        }
        // The restored window spans both sources. A live start of 1_000 and a snapshot start of
        // 800 give 800, and an empty store takes 800 directly.
        windowStartMs = if (windowStartMs == 0L) snapshot.windowStartMs else minOf(windowStartMs, snapshot.windowStartMs)
    }

    // ─── Spool / merge (background) ──────────────────────────────────────────────

    internal suspend fun persist() = flushLock.withLock { persistLocked() }

    /**
     * A null spool and a disabled flag look the same to every caller.
     */
    private fun spoolIfEnabled(config: TelemetryConfig): TelemetrySpool? =
        spool?.takeIf { config.spoolEnabled }

    /**
     * Moves the live store into the spool: adopt first, take a snapshot, merge it with what is
     * saved, then save the merged result.
     */
    private suspend fun persistLocked() {
        val activeSpool = spoolIfEnabled(config) ?: return
        adoptSpooledCountsLocked()
        // An empty store leaves the spool untouched.
        val liveSnapshot = storeLock.withLock { snapshotLocked() } ?: return

        val existing = withContext(ioDispatcher) { activeSpool.load() }
        val merged = TelemetrySnapshot.merge(existing, liveSnapshot) ?: return
        // On success the live data now exists only in the spool.
        val saved = withContext(ioDispatcher) { activeSpool.save(merged) }
        if (!saved) {
            // Save failed: put the counts back in memory and record a SPOOL_FULL drop.
            storeLock.withLock { restoreLocked(liveSnapshot) }
            increment(
                "wildlife.ads.sdk.error.dropped",
                "reason",
                "SPOOL_FULL",
            )
        }

    }

    /**
     * Locked wrapper used by start.
     */
    private suspend fun adoptSpooledCounts() = flushLock.withLock { adoptSpooledCountsLocked() }

    // Runs once per process: folds the spooled snapshot back into the store, or counts it as dropped when too old.
    private suspend fun adoptSpooledCountsLocked() {
        val activeSpool = spoolIfEnabled(config) ?: return
        // The flag is set only when a spool is available, so with spooling off, adoption can still
        // happen after a later config enables it. It is set before loading, so an empty or failed
        // load still uses up the one attempt.
        if (!spoolAdopted.compareAndSet(false, true)) return
        val spooled = withContext(ioDispatcher) { activeSpool.load() } ?: return
        // Clear the spool right away so no later merge reads the same counts again.
        withContext(ioDispatcher) { activeSpool.consume() }
        // Age is measured in fractional hours from the end of the saved window. A window that
        // ended 90_000_000 ms ago is 25.0 hours old and, with spoolMaxAgeHours at 24, counts as
        // expired.
        val ageHours = (clock.nowMs() - spooled.windowEndMs) / 3_600_000.0
        if (ageHours > config.spoolMaxAgeHours) {
            // Only counter values are summed into the loss; expired histograms are not added to
            // it.
            val lost = spooled.counts.values.sum()
            storeLock.withLock {
                // Opens a window if the store is empty, so the dropped count has a start time.
                if (windowStartMs == 0L) windowStartMs = clock.nowMs()
                val droppedKey = TelemetrySeriesKey.of(
                    "wildlife.ads.sdk.error.dropped",
                    "reason",
                    TelemetryTags.value("SPOOL_EXPIRED"),
                )
                counts[droppedKey] = (counts[droppedKey] ?: 0L) + lost
            }
        } else {
            // Fresh data is added back to the live store and leaves with the next flush or
            // persist.
            storeLock.withLock { restoreLocked(spooled) }
        }
    }

    // ─── OTLP encoding ───────────────────────────────────────────────────────────

    private fun buildRequest(id: TelemetryIdentity, snapshot: TelemetrySnapshot): OtlpMetricsRequest {
        // Every data point shares the snapshot's window bounds, converted from ms to ns strings.
        val start = (snapshot.windowStartMs * 1_000_000L).toString()
        val end = (snapshot.windowEndMs * 1_000_000L).toString()
        val idAttributes = listOf(
            OtlpAttribute("game_id", OtlpAnyValue(id.gameId)),
            OtlpAttribute("sdk_environment", OtlpAnyValue(id.sdkEnvironment)),
            OtlpAttribute("platform", OtlpAnyValue(id.platform)),
            OtlpAttribute("sdk_version", OtlpAnyValue(id.sdkVersion)),
        )
        // Undecodable keys are skipped. The rest are grouped by metric name, so one OtlpMetric
        // holds a data point per tag set, each prefixed with the four identity attributes and
        // carrying its count as an asInt string.
        val sums = snapshot.counts
            .mapNotNull { (encodedKey, value) ->
                val key = TelemetrySnapshot.decodeKey(encodedKey) ?: return@mapNotNull null
                key to value
            }
            .groupBy({ it.first.metric }) { (key, value) ->
                OtlpNumberDataPoint(
                    attributes = idAttributes + key.tags.map { tag ->
                        OtlpAttribute(tag.key, OtlpAnyValue(tag.value))
                    },
                    startTimeUnixNano = start,
                    timeUnixNano = end,
                    asInt = value.toString(),
                )
            }
            .map { (name, dataPoints) ->
                OtlpMetric(
                    name = name,
                    sum = OtlpSum(
                        dataPoints = dataPoints,
                    ),
                )
            }
        // Histograms are grouped the same way. Each point carries count, sum, bucket counts and
        // the fixed BOUNDS_MS edges, and each metric carries unit "ms".
        val expHistograms = snapshot.histograms
            .mapNotNull { (encodedKey, value) ->
                val key = TelemetrySnapshot.decodeKey(encodedKey) ?: return@mapNotNull null
                key to value
            }
            .groupBy({ it.first.metric }) { (key, value) ->
                OtlpHistogramDataPoint(
                    attributes = idAttributes + key.tags.map { tag ->
                        OtlpAttribute(tag.key, OtlpAnyValue(tag.value))
                    },
                    startTimeUnixNano = start,
                    timeUnixNano = end,
                    count = value.count.toString(),
                    sum = value.sum.toDouble(),
                    bucketCounts = value.buckets.map { it.toString() },
                    explicitBounds = TelemetryHistogram.BOUNDS_MS.map { it.toDouble() },
                )
            }
            .map { (name, dataPoints) ->
                OtlpMetric(
                    name = name,
                    unit = "ms",
                    histogram = OtlpHistogram(
                        dataPoints = dataPoints,
                    ),
                )
            }
        // One resource and one scope wrap all metrics, with counters listed before histograms.
        return OtlpMetricsRequest(
            resourceMetrics = listOf(
                OtlpResourceMetrics(
                    resource = OtlpResource(id.resourceAttributes()),
                    scopeMetrics = listOf(OtlpScopeMetrics(metrics = sums + expHistograms)),
                ),
            ),
        )
    }

    // ─── Constants ───────────────────────────────────────────────────────────────

    companion object {
        /** Longest error message kept, in characters. */
        internal const val MAX_MESSAGE_CHARS = 512
        /**
         * Cap on the filtered stack text in characters, applied after non-frame lines are removed.
         */
        internal const val MAX_STACK_CHARS = 2_048

        /**
         * Delay between the first non-init write and its debounced flush.
         */
        private const val DEBOUNCE_MS = 5_000L
    }
}
