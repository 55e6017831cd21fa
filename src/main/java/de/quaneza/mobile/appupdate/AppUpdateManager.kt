/*
 * Runs the update check and posts every outcome as an UpdateResult on one PublishSubject, read
 * through getResultStream. startUpdateFlow subscribes once to install-state events, then asks
 * whether the version is killed, fetches update info with that flag, and passes each info
 * notification to ResolveUpdateUseCase. Each stage disposes its previous subscription before
 * resubscribing, so each stage has at most one live subscription. Version-check and resolve
 * failures become ERROR_* states, while provider stream errors are only logged.
 */
package de.quaneza.mobile.appupdate

import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.pin2.PinStore
import io.reactivex.Notification
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.disposables.Disposable

class AppUpdateManager(
    private val appUpdateProvider: AppUpdateProvider,
    private val checkVersionKilledUseCase: CheckVersionKilledUseCase,
    private val resolveUpdateUseCase: ResolveUpdateUseCase,
    private val pinStoreProvider: PinStore,
    private val appUpdatePrefProvider: AppUpdatePref) : LegacyView {

    private var versionCheckSubscription: Disposable? = null
    private var resolveSubscription: Disposable? = null
    private var updateInfoSubscription: Disposable? = null
    private var installStateSubscription: Disposable? = null

    /**
     * PublishSubject keeps no history, so a subscriber sees only results posted after it
     * subscribes; subscribe through getResultStream before calling startUpdateFlow.
     */
    private val resultSubject = PublishSubject.create<UpdateResult>()

    /**
     * Open so ProgressResult can extend it; requiresAction defaults to false for informational
     * states.
     */
    open class UpdateResult(val state: UpdateState, val requiresAction: Boolean = false)

    /**
     * Always flagged as requiring action, and carries download byte counts.
     */
    class ProgressResult(state: UpdateState, val bytesDownloaded: Long, val totalBytes: Long) : UpdateResult(state, true)

    enum class UpdateState {
        ERROR_VERIFYING_KILL_SWITCH,
        ERROR_RESOLVING_UPDATE_TYPE,
        ERROR_VERIFYING_PLAY_STORE,
        ERROR_PLAY_STORE_BUT_VERSION_IS_KILLED,
        NO_UPDATE_AVAILABLE,
        ALREADY_REQUESTED_UPDATE_AVAILABLE,
        IMMEDIATE_UPDATE_AVAILABLE,
        IMMEDIATE_UPDATE_STALLED,
        FLEXIBLE_UPDATE_AVAILABLE,
        FLEXIBLE_UPDATE_PROGRESS_CANCELED,
        FLEXIBLE_UPDATE_PROGRESS_DOWNLOADED,
        FLEXIBLE_UPDATE_PROGRESS_DOWNLOADING,
        FLEXIBLE_UPDATE_PROGRESS_FAILED,
        FLEXIBLE_UPDATE_PROGRESS_INSTALLED,
        FLEXIBLE_UPDATE_PROGRESS_INSTALLING,
        FLEXIBLE_UPDATE_PROGRESS_PENDING
    }

    private fun postResult(result: UpdateResult) {
        resultSubject.onNext(result)
    }

    private fun postState(state: UpdateState, requiresAction: Boolean = false) {
        postResult(UpdateResult(state, requiresAction))
    }

    /**
     * Codes without a branch are dropped and no result is posted. Only the downloading state
     * carries bytes: status 2 with 500 of 2000 bytes posts ProgressResult(DOWNLOADING, 500, 2000).
     */
    private fun onInstallStateUpdate(info: InstallStateInfo) {
        val status = info.newState
        // Maps the install status code to a flexible update state
        val state = when (status) {
            11 -> UpdateState.FLEXIBLE_UPDATE_PROGRESS_DOWNLOADED
            1 -> UpdateState.FLEXIBLE_UPDATE_PROGRESS_PENDING
            2 -> UpdateState.FLEXIBLE_UPDATE_PROGRESS_DOWNLOADING
            3 -> UpdateState.FLEXIBLE_UPDATE_PROGRESS_INSTALLING
            4 -> UpdateState.FLEXIBLE_UPDATE_PROGRESS_INSTALLED
            5 -> UpdateState.FLEXIBLE_UPDATE_PROGRESS_FAILED
            6 -> UpdateState.FLEXIBLE_UPDATE_PROGRESS_CANCELED
            else -> return
        }
        val result = if (state == UpdateState.FLEXIBLE_UPDATE_PROGRESS_DOWNLOADING) {
            ProgressResult(state, info.downloadedBytes, info.toDownloadBytes)
        } else {
            UpdateResult(state)
        }
        postResult(result)
    }

    private fun onVersionCheckError(e: Throwable) {
        postState(UpdateState.ERROR_VERIFYING_KILL_SWITCH)
    }

    /**
     * Binds the kill flag to every notification of the info stream; stream errors are only logged
     * and post no state.
     */
    private fun fetchUpdateInfo(isVersionKilled: Boolean) {
        updateInfoSubscription?.dispose()
        updateInfoSubscription = appUpdateProvider.updateInfoStream
                .subscribe({ appUpdateInfoNotif -> onUpdateInfoReceived(isVersionKilled, appUpdateInfoNotif) }, { DebugLog.logException(it) })
    }

    /**
     * Error notifications are passed on too, so ResolveUpdateUseCase can map them to an error
     * state.
     */
    private fun onUpdateInfoReceived(isVersionKilled: Boolean, appUpdateNotif: Notification<AppUpdateInfo>) {
        resolveSubscription?.dispose()
        resolveSubscription = resolveUpdateUseCase
                .resolveUpdate(appUpdateNotif, isVersionKilled)
                .subscribe({ postResult(it) }, { onResolveError(it) })
    }

    private fun onResolveError(e: Throwable) {
        postState(UpdateState.ERROR_RESOLVING_UPDATE_TYPE)
    }

    /**
     * No view state is saved or restored.
     */
    override fun getState(): Any? = null

    override fun setState(state: Any?) {
        // no-op
    }

    /**
     * Cancels every stage, including the install-state subscription, so the next startUpdateFlow
     * resubscribes to it.
     */
    override fun refresh() {
        updateInfoSubscription?.dispose()
        versionCheckSubscription?.dispose()
        resolveSubscription?.dispose()
        installStateSubscription?.dispose()
        appUpdateProvider.completeUpdate()
    }

    fun getResultStream(): Observable<UpdateResult> {
        return resultSubject
    }

    /**
     * Storing 0 makes the already-requested check in ResolveUpdateUseCase match only an available
     * version code of 0.
     */
    fun resetUpdatePref() {
        appUpdatePrefProvider.setLastUpdateRequested(0)
        appUpdateProvider.unregisterListener()
    }

    fun startFlexibleUpdate() {
        appUpdateProvider.startFlexibleUpdate()
    }

    fun startImmediateUpdate() {
        appUpdateProvider.startImmediateUpdate()
    }

    fun unregisterUpdateListener() {
        appUpdateProvider.unregisterListener()
    }

    fun startUpdateFlow() {
        // Runs only when the PIN is validated or no PIN exists; otherwise nothing is started and
        // no result is posted.
        if (pinStoreProvider.isValidated() || !pinStoreProvider.hasPin()) {
            // Kept across calls, so repeated starts do not duplicate install events.
            if (installStateSubscription == null || installStateSubscription!!.isDisposed()) {
                installStateSubscription = appUpdateProvider.installStateStream
                        .subscribe({ info -> onInstallStateUpdate(info) }, { DebugLog.logException(it) })
            }
            // Replaces any earlier version check; its Boolean decides how the following info fetch
            // is resolved.
            versionCheckSubscription?.dispose()
            versionCheckSubscription = checkVersionKilledUseCase
                    .isVersionKilled()
                    .subscribe({ fetchUpdateInfo(it) }, { onVersionCheckError(it) })
        }
    }
}
