/*
 * Snapshot of update availability, install status and allowed update types, which
 * ResolveUpdateUseCase reads to pick a result.
 */
package de.quaneza.mobile.appupdate

interface AppUpdateInfo {
    val availableVersionCode: Int
    val isUpdateAvailable: Boolean
    val installStatusCode: Int
    val isImmediateUpdateStalled: Boolean
    val isFlexibleUpdateAllowed: Boolean
    val isImmediateUpdateAllowed: Boolean
    val packageName: String
}
