package adsmanager.core.mediation

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.IPlatformWrapper
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.mediation.aps.ApsController
import adsmanager.core.mediation.levelplay.LevelPlayMediationAdapterFactory
import adsmanager.core.telemetry.AdsTelemetry

import android.app.Activity

/** Builds the adapter of one installed mediation. */
interface IWildMediationAdapterFactory {
    val id: MediationId
    fun create(deps: MediationAdapterDeps): IWildMediationAdapter
}

/** What a factory may use to build its adapter. */
class MediationAdapterDeps(
    val adsConfig: WildAdsConfig,
    val memoryMonitor: IMemoryMonitor,
    val activity: Activity,
    val adsAnalytics: IAnalyticsReporter,
    val platformWrapper: IPlatformWrapper,
    val metadata: IWildAdsMetadata?,
    val apsController: ApsController?,
    val telemetry: AdsTelemetry,
    val pairingSignalProvider: ICreativeGuard?,
    val debugConsoleAvailable: Boolean,
)

/** The mediations this build carries. */
object MediationAvailability {
    val installedFactories: List<IWildMediationAdapterFactory> = listOf(LevelPlayMediationAdapterFactory())

    /** HEADLESS, TEST_MEDIATION and NONE are built in; the others need an installed factory. */
    fun isIncludedInBuild(id: MediationId): Boolean =
        id == MediationId.HEADLESS || id == MediationId.TEST_MEDIATION || id == MediationId.NONE ||
            installedFactories.any { it.id == id }
}
