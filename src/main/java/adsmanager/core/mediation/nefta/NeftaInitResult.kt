/*
 * Outcome of Nefta initialization: Ready with a nuid, or Failed with a reason and detail.
 */
package adsmanager.core.mediation.nefta

internal sealed interface NeftaInitResult {
    data class Ready(val nuid: String) : NeftaInitResult

    data class Failed(val reason: NeftaInitFailure, val detail: String) : NeftaInitResult
}
