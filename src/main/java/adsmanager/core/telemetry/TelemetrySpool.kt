/*
 * Keeps unsent telemetry counts on disk between runs: one JSON file under the app's files folder.
 * A save over the size cap is refused, so the caller counts it as a SPOOL_FULL drop.
 */
package adsmanager.core.telemetry

import java.io.File
import kotlinx.serialization.json.Json

class TelemetrySpool(filesDir: File) {
    private val file = File(filesDir, FILE_NAME)
    private val json = Json { ignoreUnknownKeys = true }

    @Synchronized
    fun load(): TelemetrySnapshot? = runCatching {
        if (!file.exists()) null else json.decodeFromString(TelemetrySnapshot.serializer(), file.readText())
    }.getOrNull()

    @Synchronized
    fun save(snapshot: TelemetrySnapshot): Boolean = runCatching {
        val text = json.encodeToString(TelemetrySnapshot.serializer(), snapshot)
        if (text.length > MAX_BYTES) return false
        file.parentFile?.mkdirs()
        file.writeText(text)
        true
    }.getOrDefault(false)

    @Synchronized
    fun clear() {
        file.delete()
    }

    /** Removes the spooled snapshot once it has been taken back into memory. */
    fun consume() = clear()

    companion object {
        const val FILE_NAME = "wildlife_ads_telemetry_spool.json"
        private const val MAX_BYTES = 64 * 1024
    }
}
