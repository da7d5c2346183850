/*
 * Told of every config the SDK applies.
 */
package adsmanager.core.configuration

interface IConfigObserver {
    fun onConfigurationChanged(config: WildAdsConfig)
}
