/*
 * Finds an optional bridge implementation at runtime through ServiceLoader.
 */
package adsmanager.core.mediation.appharbr

import adsmanager.core.api.LogLevel
import adsmanager.core.utils.WildLogger

import java.util.ServiceLoader

/** Discovery of the optional appharbr bridge. */
object AppHarbrSupport {
    /**
     * The first [IAppHarbrBridge] found by [ServiceLoader], or `null` when none is bundled.
     * A failed lookup is logged and otherwise treated as absence.
     */
    fun createBridge(): IAppHarbrBridge? {
        // Loads with the interface's own class loader. Any Throwable, such as a
        // ServiceConfigurationError from a broken provider, is logged as an error.
        val bridge = try {
            ServiceLoader
                .load(IAppHarbrBridge::class.java, IAppHarbrBridge::class.java.classLoader)
                .firstOrNull()
        } catch (error: Throwable) {
            WildLogger.log("[Mediation] appharbr bridge could not be instantiated", LogLevel.ERROR, error)
            null
        }
        // Reached both when no provider exists and after a failed lookup, so a failure logs twice:
        // first the error, then this warning.
        if (bridge == null) {
            WildLogger.log("[Mediation] appharbr enabled but its module is not bundled", LogLevel.WARNING)
        }
        return bridge
    }
}
