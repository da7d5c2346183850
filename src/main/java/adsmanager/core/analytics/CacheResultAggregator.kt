/*
 * Turns a stream of per-ad-unit cache request events into "cache_result" parameter maps that the
 * caller sends. Every event method goes through openChain, which keeps at most one Chain per ad
 * unit and tells chains apart by the request's start timestamp. Request records collect in that
 * chain until flushChain or a success uses buildChunk to encode them as comma-separated columns.
 * Two side maps carry state across chunks: reportedPending holds attempts already sent as pending,
 * and closedStarts holds the start of each unit's last closed chain. With them, answers that
 * arrive after their record was reported, or after their chain closed, go out as standalone
 * chunks.
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdError
import adsmanager.core.internal.CacheRequest
import adsmanager.core.internal.LoadTrigger
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID

/**
 * Aggregates the cache requests of each ad unit into a chain and turns the
 * chain's request records into "cache_result" chunk parameter maps.
 *
 * The aggregator sends nothing itself: it accumulates request records in
 * memory and RETURNS the ready-to-send parameter maps, leaving the actual
 * reporting to the caller.
 *
 * A "cache chain" for one ad unit is identified by the request's start
 * timestamp and closes on a successful load or when caching is abandoned.
 * A chunk is emitted every [flushEvery] failed requests in the chain, when the
 * chain reaches [MAX_REQUESTS_PER_CHUNK] records, or on termination (load
 * success, background flush, abandon). Each request is represented once per
 * chunk as a column.
 */
class CacheResultAggregator(
    flushEvery: Int = DEFAULT_FLUSH_EVERY,
    private val newChainId: () -> String = { UUID.randomUUID().toString() },
) {
    /** How many failed requests accumulate before an intermediate chunk is emitted. */
    var flushEvery: Int = flushEvery.coerceIn(MIN_FLUSH_EVERY, MAX_REQUESTS_PER_CHUNK)
        set(value) {
            // Every assignment is clamped to 1..50, so for example 0 becomes 1 and 80 becomes 50.
            field = value.coerceIn(MIN_FLUSH_EVERY, MAX_REQUESTS_PER_CHUNK)
        }

    // Keyed by adUnitId, so a unit holds at most one open chain, and a new start timestamp
    // replaces it.
    private val chains = HashMap<String, Chain>()
    /** adUnitId -> chain start timestamp of the most recently terminated chain. */
    private val closedStarts = HashMap<String, Long>()
    /** attemptId -> the outcome of the chunk already carrying it (bounded in size). */
    private val reportedPending: MutableMap<UUID, CacheResultOutcome> = boundedMap()

    /** Number of open chains. */
    val openChains: Int get() = chains.size

    /**
     * A request went out: open (or join) the unit's chain and add the request
     * record. A chain already holding [MAX_REQUESTS_PER_CHUNK] records is
     * flushed first. [nowMs] is the event timestamp.
     */
    fun onRequest(
        request: CacheRequest,
        nowMs: Long,
    ): List<Map<String, String>> {
        // openChain may first add the abandoned chunk of a replaced chain to this list, so that
        // chunk always comes before any chunk of the new chain.
        val out = mutableListOf<Map<String, String>>()
        val chain = openChain(request, out, nowMs)

        // Keep a chunk within the column cap; pending records are only included
        // when the chain holds nothing else.
        if (chain.requests.size >= MAX_REQUESTS_PER_CHUNK) {
            // When every one of the 50 records is still in flight, they are all sent as pending.
            // Otherwise only the answered ones are sent, and the pending ones stay for a later
            // chunk.
            val onlyInFlight = chain.requests.all { it.result == PENDING }
            out += flushChain(chain, CacheResultOutcome.FAIL_BATCH, nowMs, withPending = onlyInFlight)
        }
        // The new record is added after any flush, so it lands in the next chunk.
        chain.requests.add(recordOf(request))
        return out
    }

    /**
     * A request failed.
     *
     * [legacyParams] lazily builds the base params of a chunk that reports the
     * failure standalone, outside the unit's chain.
     */
    fun onFail(
        request: CacheRequest,
        error: AdError,
        nowMs: Long,
        legacyParams: () -> Map<String, String>,
    ): List<Map<String, String>> {
        // This check comes first, so expired reloads never touch chains, reportedPending or
        // closedStarts.
        if (request.loadTrigger == LoadTrigger.EXPIRED_RELOAD) {
            // Expired reloads are reported standalone, outside the unit's chain.
            return listOf(standaloneChunk(legacyParams(), error, CacheResultOutcome.FAIL_BATCH))
        }
        // An attempt an earlier chunk already carried as pending is answered on its own.
        answerToPendingRequest(request, error, nowMs, legacyParams)?.let { return it }
        // The attempt belongs to a chain that was replaced or already closed:
        // report the failure standalone.
        if (isLateAnswer(request)) {
            // A late failure gets a fresh chainId and chunk_index 0, with n_fails 1 and no request
            // columns.
            return listOf(standaloneChunk(legacyParams(), error, CacheResultOutcome.CLOSED_ABANDONED))
        }
        val out = mutableListOf<Map<String, String>>()
        val chain = openChain(request, out, nowMs)

        // This reuses the pending record from onRequest when there is one, so a request counts as
        // one column.
        val record = answeredRecord(chain, request)
        record.result = FAIL
        // The value is clamped at 0, so a clock that went backwards records 0 rather than a
        // negative duration.
        record.durationMs = (nowMs - request.lastStartTimestamp).coerceAtLeast(0)
        record.errorIndex = errorIndex(chain.errorDict, error)

        // Flushed fails leave the chain, so the count starts again after each chunk. With
        // flushEvery 10, the tenth fail sends 10 fail columns, and in-flight records stay.
        if (chain.requests.count { it.result == FAIL } >= flushEvery) {
            out += flushChain(chain, CacheResultOutcome.FAIL_BATCH, nowMs, withPending = false)
        }
        return out
    }

    /**
     * A request succeeded: the unit's chain is reported in a single success
     * chunk merged with the [fillParams], and closed. [nowMs] is the event
     * timestamp.
     */
    fun onSuccess(
        request: CacheRequest,
        nowMs: Long,
        fillParams: () -> Map<String, String>,
    ): List<Map<String, String>> {
        if (request.loadTrigger == LoadTrigger.EXPIRED_RELOAD) {
            // Expired reloads are reported standalone, outside the unit's chain.
            return listOf(standaloneChunk(fillParams(), null, CacheResultOutcome.SUCCESS))
        }
        // An attempt already sent as pending is answered through its pinned outcome and does not
        // rejoin the chain as a new column.
        answerToPendingRequest(request, null, nowMs, fillParams)?.let { return it }
        if (isLateAnswer(request)) {
            // A success for a chain that was replaced or closed is still reported, but with a
            // fresh chainId.
            return listOf(standaloneChunk(fillParams(), null, CacheResultOutcome.SUCCESS))
        }
        val out = mutableListOf<Map<String, String>>()
        val chain = openChain(request, out, nowMs)

        val record = answeredRecord(chain, request)
        record.result = SUCCESS
        record.durationMs = (nowMs - request.lastStartTimestamp).coerceAtLeast(0)

        // Still pending requests of the chain are pinned to this success, so a
        // later answer of one of them goes through answerToPendingRequest.
        rememberPending(chain.requests, CacheResultOutcome.SUCCESS)
        // In Map plus, the right side wins, so chunk keys such as outcome or n_requests override
        // the same keys in the fill params.
        out += withPlainAmounts(fillParams()) + buildChunk(chain, chain.requests, CacheResultOutcome.SUCCESS, nowMs)
        // Closing records the start timestamp, so later answers for this chain count as late.
        close(chain)
        return out
    }

    /**
     * Report every chain that still holds records. Chains stay open: a
     * background period is not a termination. Empty chains produce no chunk.
     */
    fun flushOnBackground(nowMs: Long): List<Map<String, String>> =
        chains.values
            .filter { it.requests.isNotEmpty() }
            .map { flushChain(it, CacheResultOutcome.CLOSED_BACKGROUND, nowMs, withPending = true) }

    /**
     * Report one final chunk per chain that still holds records, then close
     * every chain so the next load opens fresh chains with new chainIds.
     */
    fun abandonAll(nowMs: Long): List<Map<String, String>> {
        // Chunks are built before any chain is closed. Each one still reads its chain's id and
        // chunk index.
        val out =
            chains.values
                .filter { it.requests.isNotEmpty() }
                .map { flushChain(it, CacheResultOutcome.CLOSED_ABANDONED, nowMs, withPending = true) }
        // The copy is needed because close removes entries from chains while the loop runs.
        // Iterating the live map would fail.
        for (chain in chains.values.toList()) close(chain)
        return out
    }

    // The open chain for the request's ad unit, or a fresh one. A chain whose
    // start timestamp no longer matches is flushed as abandoned and replaced.
    private fun openChain(
        request: CacheRequest,
        out: MutableList<Map<String, String>>,
        nowMs: Long,
    ): Chain {
        val existing = chains[request.adUnitId]
        // The same ad unit with the same start timestamp means the same chain. The track is
        // replaced only when the request carries one, so a request without a track keeps the
        // chain's earlier value.
        if (existing != null && existing.startTimestamp == request.startTimestamp) {
            // Take over the request's Nefta track when it has one.
            request.neftaTrack?.let { existing.neftaTrack = it.value }
            return existing
        }
        if (existing != null) {
            if (existing.requests.isNotEmpty()) {
                // The replaced chain's leftover records go out as one abandoned chunk, pending
                // ones included. Those are pinned in reportedPending, so their later answers are
                // sent standalone.
                out += flushChain(existing, CacheResultOutcome.CLOSED_ABANDONED, nowMs, withPending = true)
            }
            close(existing)
        }
        val chain =
            Chain(
                chainId = newChainId(),
                startTimestamp = request.startTimestamp,
                adType = request.adType.stringValue,
                adUnitId = request.adUnitId,
                mediation = request.mediation,
                neftaTrack = request.neftaTrack?.value,
            )
        chains[request.adUnitId] = chain
        return chain
    }

    /**
     * True when a request outlived the chain that issued it: the open chain has
     * another start timestamp, or the request's chain was already closed.
     */
    private fun isLateAnswer(request: CacheRequest): Boolean {
        val chain = chains[request.adUnitId]
        return if (chain == null) {
            // With no open chain, only a request whose start matches the most recently closed
            // chain counts as late. Any other start opens a new chain in the caller.
            closedStarts[request.adUnitId] == request.startTimestamp
        } else {
            chain.startTimestamp != request.startTimestamp
        }
    }

    /**
     * Answer an attempt that an earlier chunk already carried as pending. A
     * success closes the request's still-open chain with a success chunk, or is
     * reported standalone when that chain is gone; a failure is reported
     * standalone with the outcome of the earlier chunk (abandoned instead of
     * success). Returns null when the attempt was not pending.
     */
    private fun answerToPendingRequest(
        request: CacheRequest,
        error: AdError?,
        nowMs: Long,
        params: () -> Map<String, String>,
    ): List<Map<String, String>>? {
        // Removing the entry means each pinned attempt is answered this way only once. A repeat
        // answer falls through to the normal path.
        val reportedOutcome = reportedPending.remove(request.attemptId) ?: return null
        // The unit's open chain is used only when it is the request's own chain. A newer chain is
        // not touched.
        val chain = chains[request.adUnitId]?.takeIf { it.startTimestamp == request.startTimestamp }
        if (error == null) {
            if (chain == null) {
                return listOf(standaloneChunk(params(), null, CacheResultOutcome.SUCCESS))
            }
            rememberPending(chain.requests, CacheResultOutcome.SUCCESS)
            // A success after a pending report closes the chain like onSuccess does. The
            // still-pending records are pinned first, so their own answers also come back here.
            val out = withPlainAmounts(params()) + buildChunk(chain, chain.requests, CacheResultOutcome.SUCCESS, nowMs)
            close(chain)
            return listOf(out)
        }
        val outcome =
            if (reportedOutcome == CacheResultOutcome.SUCCESS) {
                // The earlier chunk already claimed success, so this failure is labelled
                // abandoned. A FAIL_BATCH or background outcome is passed on as is.
                CacheResultOutcome.CLOSED_ABANDONED
            } else {
                reportedOutcome
            }
        // Passing the chain, when it is still open, keeps the failure under that chain's id and
        // gives it the next chunk_index.
        return listOf(standaloneChunk(params(), error, outcome, chain))
    }

    // Pins every still-pending record to the outcome of the chunk carrying it.
    private fun rememberPending(
        records: List<RequestRecord>,
        outcome: CacheResultOutcome,
    ) {
        for (record in records.filter { it.result == PENDING }) {
            // A later pin overwrites an earlier one for the same attempt, and every new entry
            // counts toward the 256-entry bound.
            reportedPending[record.attemptId] = outcome
        }
    }

    private fun close(chain: Chain) {
        chains.remove(chain.adUnitId)
        // Only the latest closed start per unit is kept. Each close overwrites the one before it.
        closedStarts[chain.adUnitId] = chain.startTimestamp
    }

    private fun recordOf(request: CacheRequest) =
        RequestRecord(
            attemptId = request.attemptId,
            retryCount = request.retryCount,
            bidFloor = request.bidFloor,
            bidCeiling = request.bidCeiling,
            floorSource = request.neftaFloorSource?.value,
            loadTrigger = request.loadTrigger?.value,
            startedAtMs = request.lastStartTimestamp,
        )

    // The pending record of the answered attempt, or a new record added to the
    // chain when it holds none.
    private fun answeredRecord(
        chain: Chain,
        request: CacheRequest,
    ): RequestRecord {
        // Only a pending record matches, so a second answer for an attempt already answered adds a
        // new column.
        chain.requests.firstOrNull { it.attemptId == request.attemptId && it.result == PENDING }?.let { return it }
        val record = recordOf(request)
        chain.requests.add(record)
        return record
    }

    // Emit the chunk carrying the chain's answered records (and the pending ones
    // when [withPending]), remove them from the chain and advance its chunk index.
    private fun flushChain(
        chain: Chain,
        outcome: CacheResultOutcome,
        nowMs: Long,
        withPending: Boolean,
    ): Map<String, String> {
        val toReport =
            if (withPending) {
                // The copy is taken because chain.requests is changed below, while this list must
                // stay as reported.
                chain.requests.toList()
            } else {
                chain.requests.filter { it.result != PENDING }
            }
        // Pending records carried by this chunk are pinned to its outcome (see [reportedPending]).
        rememberPending(toReport, outcome)
        val params = buildChunk(chain, toReport, outcome, nowMs)
        // RequestRecord does not override equals, so removal matches the exact record objects. The
        // set makes each lookup cheap.
        chain.requests.removeAll(toReport.toSet())
        // Error indexes refer to this chunk's dictionary. The records left behind are all pending
        // and have no index, so clearing here loses nothing.
        chain.errorDict.clear()
        // Only flushes and standalone chunks tied to a chain advance the index. A success chunk
        // does not, because the chain closes right after.
        chain.chunkIndex++
        return params
    }

    // Reads the chain but never changes it. Advancing chunkIndex and removing records are the
    // caller's job.
    private fun buildChunk(
        chain: Chain,
        requests: List<RequestRecord>,
        outcome: CacheResultOutcome,
        nowMs: Long,
    ): Map<String, String> {
        val nRequests = requests.size
        val nFails = requests.count { it.result == FAIL }
        val params =
            mutableMapOf(
                "cache_chain_id" to chain.chainId,
                "chunk_index" to chain.chunkIndex.toString(),
                "outcome" to outcome.value,
                "type" to chain.adType,
                "provider_placement_id" to chain.adUnitId,
                "mediation" to chain.mediation,
                "cache_strategy" to "HYBRID",
                "milliseconds_since_cache_first_start" to
                    (nowMs - chain.startTimestamp).coerceAtLeast(0).toString(),
                "n_requests" to nRequests.toString(),
                "n_fails" to nFails.toString(),
            )
        chain.neftaTrack?.let { params["nefta_track"] = it }
        // A chunk with no records carries only the header fields, with n_requests 0.
        if (nRequests == 0) return params

        run {
            // Each column lists the records in the same order, so position i in every column is
            // the same request.
            params["req_retry_count"] = requests.joinToString(",") { it.retryCount.toString() }
            // Start times are offsets from the chain start. A chain starting at 1000 with a
            // request that started at 1250 gives "250".
            params["req_start_ms"] =
                requests.joinToString(",") {
                    (it.startedAtMs - chain.startTimestamp).coerceAtLeast(0).toString()
                }
            // Pending records show -1 here, and 'p' in req_result.
            params["req_duration_ms"] = requests.joinToString(",") { it.durationMs.toString() }
            params["req_result"] = requests.joinToString(",") { it.result.toString() }
            params.putListIfAny("req_bid_floor", requests) { formatDecimal(it.bidFloor) }
            params.putListIfAny("req_bid_ceiling", requests) { formatDecimal(it.bidCeiling) }
            params.putListIfAny("req_floor_source", requests) { it.floorSource.orEmpty() }
            params.putListIfAny("req_load_trigger", requests) { it.loadTrigger.orEmpty() }
            if (nFails > 0) {
                params["req_error_idx"] =
                    requests.joinToString(",") {
                        // Non-failed records leave an empty slot. For example, results f,p,f with
                        // two different errors give "0,,1".
                        if (it.errorIndex >= 0) it.errorIndex.toString() else ""
                    }
                // Positions in this dictionary are the numbers in req_error_idx.
                params["error_dict"] = chain.errorDict.joinToString(ERROR_DICT_SEPARATOR)
            }
        }
        return params
    }

    // Optional pre-load fields (Nefta floor/source, load trigger) stay absent
    // from the chunk when no column carries a value.
    private fun MutableMap<String, String>.putListIfAny(
        key: String,
        requests: List<RequestRecord>,
        value: (RequestRecord) -> String,
    ) {
        val byRequest = requests.map(value)
        // Floors of null and 0.5 give ",0.5". If every floor is null, the key is left out.
        if (byRequest.any { it.isNotEmpty() }) this[key] = byRequest.joinToString(",")
    }

    /**
     * A chunk without request columns. With a [chain], it takes that chain's
     * chainId and claims its next chunk_index; otherwise it gets a fresh chainId
     * and chunk_index 0.
     */
    private fun standaloneChunk(
        legacyParams: Map<String, String>,
        error: AdError?,
        outcome: CacheResultOutcome,
        chain: Chain? = null,
    ): Map<String, String> {
        val params = withPlainAmounts(legacyParams).toMutableMap()
        // With no chain, each standalone chunk gets a new id from newChainId.
        params["cache_chain_id"] = chain?.chainId ?: newChainId()
        params["chunk_index"] = (chain?.chunkIndex ?: 0).toString()
        if (chain != null) chain.chunkIndex++
        params["outcome"] = outcome.value
        params["n_requests"] = "0"
        // A failure is counted even though no request column is sent, and its only error entry
        // goes in error_dict.
        params["n_fails"] = if (error != null) "1" else "0"
        if (error != null) params["error_dict"] = errorEntry(error)
        return params
    }

    // Finite amounts are republished as plain decimal strings without trailing
    // zeros; the given map itself is left untouched.
    private fun withPlainAmounts(params: Map<String, String>): Map<String, String> {
        // With no amount key present, the same map is returned without copying.
        if (AMOUNT_KEYS.none(params::containsKey)) return params
        val adjusted = params.toMutableMap()
        for (key in AMOUNT_KEYS) {
            val raw = adjusted[key] ?: continue
            // Values that are not numbers, or that are NaN or infinite, are left as they were
            // given.
            val value = raw.toDoubleOrNull()?.takeIf { it.isFinite() } ?: continue
            // The text "1.50" becomes "1.5", and "1.0E-7" becomes "0.0000001".
            adjusted[key] = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
        }
        return adjusted
    }

    private fun errorIndex(
        dict: MutableList<String>,
        error: AdError,
    ): Int {
        // Errors with the same code and the same cut message share one index within a chunk. Two
        // identical fails both get index 0.
        val entry = errorEntry(error)
        val existing = dict.indexOf(entry)
        if (existing >= 0) return existing
        dict.add(entry)
        return dict.size - 1
    }

    private fun errorEntry(error: AdError): String {
        // The message is cut to 120 characters before any '|' is replaced by '/'.
        val description =
            (error.message ?: "Unknown error")
                .take(MAX_ERROR_DESCRIPTION_CHARS)
                // The separator must stay unambiguous inside an entry.
                .replace(ERROR_DICT_SEPARATOR[1], '/')
        return "${error.errorCode()}:$description"
    }

    // Mutable state for one open chain. It lives only while it is in chains.
    private class Chain(
        val chainId: String,
        val startTimestamp: Long,
        val adType: String,
        val adUnitId: String,
        val mediation: String,
        var neftaTrack: String?,
    ) {
        /**
         * Starts at 0 and is sent as chunk_index. It goes up once for each flush, and once for
         * each standalone chunk linked to this chain.
         */
        var chunkIndex: Int = 0
        /**
         * Records are kept in the order they were added, and that order becomes the column order.
         */
        val requests = mutableListOf<RequestRecord>()
        /**
         * Cleared after every flush, so its numbering restarts with each chunk.
         */
        val errorDict = mutableListOf<String>()
    }

    // Mutable answer state is part of the record itself, so completing a
    // request needs no index maintenance inside the chain.
    private class RequestRecord(
        val attemptId: UUID,
        val retryCount: Int,
        val bidFloor: Double?,
        val bidCeiling: Double?,
        val floorSource: String?,
        val loadTrigger: String?,
        val startedAtMs: Long,
    ) {
        /**
         * -1 until the request is answered. It is then set to the time since the last start,
         * clamped at 0.
         */
        var durationMs: Long = -1
        /**
         * These characters are sent as is in the req_result column.
         */
        var result: Char = PENDING
        var errorIndex: Int = -1
    }

    companion object {
        private const val PENDING = 'p'
        private const val SUCCESS = 's'
        private const val FAIL = 'f'

        /** Column cap per chunk, also the upper bound of [flushEvery]. */
        const val MAX_REQUESTS_PER_CHUNK = 50

        /** Lower bound of [flushEvery]. */
        const val MIN_FLUSH_EVERY = 1

        /**
         * Applied to the error message alone, not the code prefix.
         */
        const val MAX_ERROR_DESCRIPTION_CHARS = 120
        /**
         * The character at index 1 of this string is the one replaced in error messages. Without
         * that, a message could split an entry in the joined dictionary.
         */
        const val ERROR_DICT_SEPARATOR = " || "

        /** Default failed requests per chunk. */
        const val DEFAULT_FLUSH_EVERY = 10

        /** Attempts tracked in [reportedPending] before the oldest one is dropped. */
        const val MAX_TRACKED_ATTEMPTS = 256

        /**
         * Only these keys in caller-supplied params are rewritten as plain decimals.
         */
        private val AMOUNT_KEYS = listOf("revenue", "ecpm")

        /** A map that drops its oldest entry once it holds more than [MAX_TRACKED_ATTEMPTS] entries. */
        private fun <K, V> boundedMap(): MutableMap<K, V> =
            object : LinkedHashMap<K, V>() {
                // Checked after each new insert. On the 257th distinct attempt, the one inserted
                // first is dropped, and its late answer then takes the normal path.
                override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean =
                    size > MAX_TRACKED_ATTEMPTS
            }

        /**
         * Decimal rendering for a bid amount: at most six decimals, rounded half
         * up, trailing zeros removed. Empty for a null or non-finite value.
         */
        @Suppress("MagicNumber")
        internal fun formatDecimal(value: Double?): String {
            // Null, NaN and infinite values give an empty string, which leaves an empty slot in
            // the column.
            if (value == null || !value.isFinite()) return ""
            // Going through Double.toString keeps short values exact: 0.1234565 rounds to
            // "0.123457", and 2.50 gives "2.5".
            return BigDecimal.valueOf(value)
                .setScale(6, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString()
        }
    }
}
