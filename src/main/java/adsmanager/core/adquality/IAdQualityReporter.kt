package adsmanager.core.adquality

import adsmanager.core.configuration.AdQualityConfig

/**
 * Reporter seam of [AdQualityWrapper], so the wrapper does not depend on the concrete
 * [AdQualityReporter].
 */
internal interface IAdQualityReporter {
    /** Applies the served AdQuality configuration to the reporter. */
    fun onConfigurationChanged(config: AdQualityConfig)

    /** Sets the identity every reported event is materialized with. */
    fun setIdentity(projectId: String, environment: String)

    /** Reports one AdQuality event with its string parameters. */
    fun report(eventName: String, parameters: Map<String, String>)
}
