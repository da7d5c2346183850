/*
 * Where eCPMs outlive the session: the player's shown-eCPM history per ad type (EcpmUserFloorStore)
 * and the last shown and cached eCPMs of the session (LastSessionEcpmStore), in memory or in
 * shared preferences.
 */
package adsmanager.core.internal

import adsmanager.core.api.AdType
import android.content.Context

/**
 * Keyed by ad type. In both implementations, load returns an empty list when nothing was saved,
 * and save replaces the whole history.
 */
interface EcpmUserFloorStore {
    fun load(adType: AdType): List<Double>
    fun save(adType: AdType, history: List<Double>)
}

/**
 * Three kinds of slot: shown and cached per ad type, and one shown value shared across types. Each
 * load returns null until its slot has been saved.
 */
interface LastSessionEcpmStore {
    fun loadShown(adType: AdType): Double?
    fun loadCached(adType: AdType): Double?
    fun loadShownAnyType(): Double?
    fun saveShown(adType: AdType, ecpm: Double)
    fun saveCached(adType: AdType, ecpm: Double)
    fun saveShownAnyType(ecpm: Double)
}

class InMemoryEcpmUserFloorStore : EcpmUserFloorStore {
    private val histories = HashMap<AdType, List<Double>>()
    @Synchronized override fun load(adType: AdType): List<Double> = histories[adType].orEmpty()
    @Synchronized override fun save(adType: AdType, history: List<Double>) { histories[adType] = history }
}

class InMemoryLastSessionEcpmStore : LastSessionEcpmStore {
    private val values = HashMap<String, Double>()
    @Synchronized override fun loadShown(adType: AdType): Double? = values["shown_$adType"]
    @Synchronized override fun loadCached(adType: AdType): Double? = values["cached_$adType"]
    @Synchronized override fun loadShownAnyType(): Double? = values["shown_any"]
    @Synchronized override fun saveShown(adType: AdType, ecpm: Double) { values["shown_$adType"] = ecpm }
    @Synchronized override fun saveCached(adType: AdType, ecpm: Double) { values["cached_$adType"] = ecpm }
    @Synchronized override fun saveShownAnyType(ecpm: Double) { values["shown_any"] = ecpm }
}

class SharedPreferencesEcpmUserFloorStore(context: Context) : EcpmUserFloorStore {
    /**
     * Uses applicationContext, so the store does not keep the passed-in context alive.
     */
    private val prefs = context.applicationContext.getSharedPreferences("wild_ads_ecpm_user_floor", Context.MODE_PRIVATE)

    /**
     * Each history is stored as one comma-joined string under the AdType name. A piece that does
     * not parse as a Double is dropped, and a missing key gives an empty list. For example,
     * "1.5,2.0" loads as [1.5, 2.0], and a saved empty history (stored as "") loads as an empty
     * list.
     */
    override fun load(adType: AdType): List<Double> =
        prefs.getString(adType.name, null)?.split(',')?.mapNotNull { it.toDoubleOrNull() }.orEmpty()

    /**
     * apply() writes to disk asynchronously, but the in-memory preferences see the new value at
     * once.
     */
    override fun save(adType: AdType, history: List<Double>) {
        prefs.edit().putString(adType.name, history.joinToString(",")).apply()
    }
}

class SharedPreferencesLastSessionEcpmStore(context: Context) : LastSessionEcpmStore {
    private val prefs = context.applicationContext.getSharedPreferences("wild_ads_last_session_ecpm", Context.MODE_PRIVATE)

    private fun read(key: String): Double? = prefs.getString(key, null)?.toDoubleOrNull()
    private fun write(key: String, ecpm: Double) = prefs.edit().putString(key, ecpm.toString()).apply()

    override fun loadShown(adType: AdType): Double? = read("shown_$adType")
    override fun loadCached(adType: AdType): Double? = read("cached_$adType")
    override fun loadShownAnyType(): Double? = read("shown_any")
    override fun saveShown(adType: AdType, ecpm: Double) = write("shown_$adType", ecpm)
    override fun saveCached(adType: AdType, ecpm: Double) = write("cached_$adType", ecpm)
    override fun saveShownAnyType(ecpm: Double) = write("shown_any", ecpm)
}
