/*
 * Told of every config the SDK applies.
 */
package adsmanager.core.configuration

interface IConfigObserver {
    fun onConfigurationChanged(config: WildAdsConfig)

    /** Called once when mediation is about to start. */
    fun onMediationStarting() {}
}
