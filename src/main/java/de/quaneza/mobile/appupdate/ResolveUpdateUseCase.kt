/*
 * Turns one update-info notification and the version-kill flag into a single UpdateResult.
 * resolveUpdate wraps the notification in a Single and maps it through resolveUpdateState, whose
 * ordered branches pick the state. The only side effect is storing the available version code in
 * AppUpdatePref when a flexible update is offered, which makes a later check for the same version
 * resolve as already requested.
 */
package de.quaneza.mobile.appupdate

import de.quaneza.mobile.appupdate.AppUpdateManager.UpdateResult
import de.quaneza.mobile.appupdate.AppUpdateManager.UpdateState
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.logging.log
import io.reactivex.Notification
import io.reactivex.Single

class ResolveUpdateUseCase(private val appUpdatePrefProvider: AppUpdatePref) {

    private fun resolveUpdateState(isVersionKilled: Boolean, appUpdateNotif: Notification<AppUpdateInfo>): UpdateResult {
        val appUpdate = appUpdateNotif.getValue()
        // An error or completion notification has no value, so it becomes an error state chosen by
        // the kill flag.
        if (appUpdate == null) {
            DebugLog.logException(appUpdateNotif.getError())
            return if (isVersionKilled) {
                UpdateResult(UpdateState.ERROR_PLAY_STORE_BUT_VERSION_IS_KILLED)
            } else {
                UpdateResult(UpdateState.ERROR_VERIFYING_PLAY_STORE)
            }
        }
        val availableVersionCode = appUpdate.availableVersionCode
        val lastUpdateRequestedPref = appUpdatePrefProvider.getLastUpdateRequested()
        log(this, "Task result "
                + availableVersionCode
                + " isUpdateAvailable? ["
                + appUpdate.isUpdateAvailable
                + "] installState? ["
                + appUpdate.installStatusCode
                + "] isImmediate? ["
                + appUpdate.isImmediateUpdateAllowed
                + "] isFlexible?[ "
                + appUpdate.isFlexibleUpdateAllowed
                + "] isImmediateUpdateStalled? ["
                + appUpdate.isImmediateUpdateStalled
                + "] isVersionKilled? ["
                + isVersionKilled
                + "] lastUpdateRequestedPref ["
                + lastUpdateRequestedPref
                + "]")

        // The first matching branch wins. A killed version skips every branch guarded by
        // !isVersionKilled, so it ends at IMMEDIATE_UPDATE_STALLED or IMMEDIATE_UPDATE_AVAILABLE,
        // even when no update is available.
        when {
            !isVersionKilled && appUpdate.installStatusCode == 11 -> return UpdateResult(UpdateState.FLEXIBLE_UPDATE_PROGRESS_DOWNLOADED, true)
            !isVersionKilled && appUpdate.installStatusCode == 1 -> return UpdateResult(UpdateState.FLEXIBLE_UPDATE_PROGRESS_PENDING, true)
            !isVersionKilled && appUpdate.installStatusCode == 2 -> return UpdateResult(UpdateState.FLEXIBLE_UPDATE_PROGRESS_DOWNLOADING, true)
            appUpdate.isImmediateUpdateStalled -> return UpdateResult(UpdateState.IMMEDIATE_UPDATE_STALLED, true)
            !appUpdate.isUpdateAvailable && !isVersionKilled -> return UpdateResult(UpdateState.NO_UPDATE_AVAILABLE)
            // This branch is reached only with an update available, because the previous branch
            // returned otherwise, so requiresAction is true here.
            !isVersionKilled && availableVersionCode == lastUpdateRequestedPref -> return UpdateResult(UpdateState.ALREADY_REQUESTED_UPDATE_AVAILABLE, appUpdate.isUpdateAvailable)
            // For example, with version 42 and a stored 0, this stores 42 and offers a flexible
            // update; the next check for 42 stops at the branch above.
            appUpdate.isFlexibleUpdateAllowed && !isVersionKilled -> {
                appUpdatePrefProvider.setLastUpdateRequested(availableVersionCode)
                return UpdateResult(UpdateState.FLEXIBLE_UPDATE_AVAILABLE, true)
            }
            !appUpdate.isImmediateUpdateAllowed && !isVersionKilled -> return UpdateResult(UpdateState.NO_UPDATE_AVAILABLE)
            else -> return UpdateResult(UpdateState.IMMEDIATE_UPDATE_AVAILABLE, appUpdate.isUpdateAvailable)
        }
    }

    /**
     * An exception thrown inside map becomes the Single's error, which AppUpdateManager posts as
     * ERROR_RESOLVING_UPDATE_TYPE.
     */
    fun resolveUpdate(notif: Notification<AppUpdateInfo>, isVersionKilled: Boolean): Single<UpdateResult> {
        return Single.just(notif)
                .map { resolveUpdateState(isVersionKilled, it) }
    }
}
