/*
 * Supplies the adapter for MediationId.LEVEL_PLAY by unpacking the shared dependency bundle into a
 * LevelPlayMediationAdapter constructor.
 */
package adsmanager.core.mediation.levelplay

import adsmanager.core.configuration.MediationId
import adsmanager.core.mediation.IWildMediationAdapter
import adsmanager.core.mediation.IWildMediationAdapterFactory
import adsmanager.core.mediation.MediationAdapterDeps

class LevelPlayMediationAdapterFactory : IWildMediationAdapterFactory {
    override val id: MediationId = MediationId.LEVEL_PLAY

    /**
     * Every call builds a new adapter with nothing cached, and only the fields listed here are
     * taken from deps.
     */
    override fun create(deps: MediationAdapterDeps): IWildMediationAdapter =
        LevelPlayMediationAdapter(
            adsConfig = deps.adsConfig,
            memoryMonitor = deps.memoryMonitor,
            activity = deps.activity,
            adsAnalytics = deps.adsAnalytics,
            platformWrapper = deps.platformWrapper,
            metadata = deps.metadata,
            telemetry = deps.telemetry,
            debugConsoleAvailable = deps.debugConsoleAvailable,
        )

}
