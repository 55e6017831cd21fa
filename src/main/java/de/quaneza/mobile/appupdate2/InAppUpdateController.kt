/*
 * Adapts the Play Core in-app update manager to the app's AppUpdateProvider interface and exposes
 * update lookups and install progress as RxJava streams. Reading updateInfoStream starts an
 * asynchronous lookup. Its success or failure is pushed into a PublishSubject as a Notification,
 * and the Play info is wrapped in AppUpdateInfoImpl. Reading installStateStream registers this
 * object as the Play install listener on the first read, and onStateUpdate forwards each install
 * state to subscribers. completeUpdate() balances those reads and unregisters the listener when
 * the count returns to zero.
 */
package de.quaneza.mobile.appupdate2

import android.app.Activity
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.quaneza.mobile.data.util.logging.log
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.appupdate.AppUpdateInfo
import de.quaneza.mobile.appupdate.AppUpdateProvider
import de.quaneza.mobile.appupdate.InstallStateInfo
import io.reactivex.Notification
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class InAppUpdateController(private val activity: Activity) : AppUpdateProvider, InstallStateUpdatedListener {

    /**
     * Asks the Play manager to complete an update; the listener itself is removed only through
     * completeUpdate() below.
     */
    override fun unregisterListener() {
        appUpdateManager.completeUpdate()
    }

    /**
     * Errors travel as Notification values rather than through onError, so the subject never
     * terminates and can carry the results of later lookups.
     */
    private val updateStateSubject: PublishSubject<Notification<AppUpdateInfo>> = PublishSubject.create()
    private val installStateSubject: PublishSubject<InstallStateInfo> = PublishSubject.create()

    /**
     * Created on first use and given only the application context.
     */
    private val appUpdateManager: com.google.android.play.core.appupdate.AppUpdateManager by lazy {
        ServiceLocator2.provideAppUpdateManager(activity.applicationContext)
    }

    /**
     * Counts getInstallStateStream calls against completeUpdate calls. This is handed to registerListener() only
     * when the count leaves 0 and to unregisterListener() only when it returns to 0.
     */
    private var installObserverCount = 0

    /**
     * Each read starts a new lookup, so subscribe right away: a PublishSubject delivers only to
     * subscribers present when the result arrives and replays nothing.
     */
    override val updateInfoStream: Observable<Notification<AppUpdateInfo>> get() {
        requestUpdateInfo()
        return updateStateSubject
    }

    private fun requestUpdateInfo() {
        appUpdateManager.getAppUpdateInfo()
            .addOnSuccessListener { info -> onUpdateInfoLoaded(info) }
            .addOnFailureListener { error -> onUpdateInfoFailed(error) }
    }

    private fun onUpdateInfoLoaded(info: com.google.android.play.core.appupdate.AppUpdateInfo) {
        log(this, "Current '2129' available '${info.availableVersionCode()}'")
        updateStateSubject.onNext(Notification.createOnNext(info.toAppUpdateInfo()))
    }

    private fun onUpdateInfoFailed(error: Exception) {
        FirebaseCrashlytics.getInstance().recordException(error)
        updateStateSubject.onNext(Notification.createOnError(error))
    }

    /**
     * Fetches fresh info before launching, and only a successful lookup starts the flow.
     */
    override fun startImmediateUpdate() {
        appUpdateManager.getAppUpdateInfo()
            .addOnSuccessListener { info -> launchImmediateUpdate(info) }
    }

    override fun startFlexibleUpdate() {
        appUpdateManager.getAppUpdateInfo()
            .addOnSuccessListener { info -> launchFlexibleUpdate(info) }
    }

    private fun launchFlexibleUpdate(info: com.google.android.play.core.appupdate.AppUpdateInfo) {
        // The type argument 0 is the same value isFlexibleUpdateAllowed checks, and 1001 is the
        // request code the activity result comes back with; the immediate flow uses 1 and 1000.
        appUpdateManager.startUpdateFlowForResult(info, 0, activity, 1001)
    }

    private fun launchImmediateUpdate(info: com.google.android.play.core.appupdate.AppUpdateInfo) {
        appUpdateManager.startUpdateFlowForResult(info, 1, activity, 1000)
    }

    private fun com.google.android.play.core.appupdate.AppUpdateInfo.toAppUpdateInfo(): AppUpdateInfo {
        return AppUpdateInfoImpl(this)
    }

    /**
     * Reads each value from the wrapped Play object on every access instead of copying it at
     * construction.
     */
    private class AppUpdateInfoImpl(private val info: com.google.android.play.core.appupdate.AppUpdateInfo) : AppUpdateInfo {

        override val packageName: String
            get() = info.packageName()

        override val isUpdateAvailable: Boolean
            get() = info.updateAvailability() == 2

        override val availableVersionCode: Int
            get() = info.availableVersionCode()

        // Known install status codes pass through, any other code becomes 0
        override val installStatusCode: Int
            get() = when (info.installStatus()) {
                2 -> 2
                4 -> 4
                5 -> 5
                3 -> 3
                6 -> 6
                11 -> 11
                1 -> 1
                else -> 0
            }

        override val isImmediateUpdateStalled: Boolean
            get() = info.updateAvailability() == 3

        override val isFlexibleUpdateAllowed: Boolean
            get() = info.isUpdateTypeAllowed(0)

        override val isImmediateUpdateAllowed: Boolean
            get() = info.isUpdateTypeAllowed(1)
    }

    /**
     * Post-increment means only the read that finds the count at 0 registers. For example, two
     * reads take it 0→1 (register) and then 1→2, and two completeUpdate calls must follow before
     * the listener is removed.
     */
    override val installStateStream: Observable<InstallStateInfo> get() {
        if (installObserverCount++ == 0) {
            appUpdateManager.registerListener(this)
        }
        return installStateSubject
    }

    /**
     * Called by Play Core for each install state change while this object is registered; status
     * and byte counts are repackaged for installStateStream subscribers.
     */
    override fun onStateUpdate(state: InstallState) {
        log(this, "Install state update: $state")
        installStateSubject.onNext(
            InstallStateInfo(
                state.installStatus(),
                state.bytesDownloaded(),
                state.totalBytesToDownload()
            )
        )
    }

    override fun completeUpdate() {
        // Pre-decrement: only the call that brings the count from 1 to 0 passes this to unregisterListener().
        if (--installObserverCount == 0) {
            appUpdateManager.unregisterListener(this)
        }
    }
}
