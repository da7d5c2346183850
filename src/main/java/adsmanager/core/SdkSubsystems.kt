/*
 * The hook every SDK subsystem is built through (configuration manager, mediation). Builds of this
 * SDK add nothing around them, so each is returned as it is.
 */
package adsmanager.core

internal object SdkSubsystems {
    fun <T> wrap(subsystem: T): T = subsystem
}
