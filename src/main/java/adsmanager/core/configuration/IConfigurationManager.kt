/*
 * Fetches and caches typed remote configurations for a project, environment and player.
 */
package adsmanager.core.configuration

import adsmanager.core.api.IWildAdsMetadata

interface IConfigurationManager {
    suspend fun initialize(projectId: String, environment: String, playerId: String, preCacheConfigs: List<Class<*>>)
    fun updatePlayerId(playerId: String)
    fun setMetadata(metadata: IWildAdsMetadata)
    fun setConfigParams(params: Map<String, String>)
    suspend fun <T : Any> fetchConfig(configClass: Class<T>): T
    suspend fun <T : Any> getCachedConfig(configClass: Class<T>): T?
}
