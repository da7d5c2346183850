/*
 * Holds two boolean feature switches, defaulting to false and true.
 */
package com.drabeza.faster.sdk.analytics

data class FeatureConfiguration(
    val keepSessionsOpenedInBackground: Boolean = false,
    val allowCloudIdBackup: Boolean = true
)
