/*
 * Drives the in-app update UI for one activity. It builds an AppUpdateManager interactor around
 * InAppUpdateController and maps each UpdateResult from its stream to a dialog, a snackbar or a
 * call back into the interactor. start() subscribes to the result stream, and resume() asks the
 * interactor to run its update flow. stop() refreshes the interactor, disposes the subscription,
 * clears the weak activity reference and dismisses the force-update dialog. The dialog and one-off
 * snackbar methods read the activity through that reference and return early once stop() has
 * cleared it.
 */
package de.quaneza.mobile.appupdate2

import android.view.View
import androidx.appcompat.app.AlertDialog
import de.quaneza.mobile.BaseActivity
import de.quaneza.mobile.BuildConfig
import de.quaneza.mobile.R
import de.quaneza.mobile.data.util.logging.log
import de.quaneza.mobile.di.PreferenceStores
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.appupdate.AppUpdateManager
import de.quaneza.mobile.appupdate.AppUpdateManager.ProgressResult
import de.quaneza.mobile.appupdate.AppUpdateManager.UpdateResult
import de.quaneza.mobile.appupdate.AppUpdateManager.UpdateState
import de.quaneza.mobile.appupdate.CheckVersionKilledUseCase
import de.quaneza.mobile.appupdate.ResolveUpdateUseCase
import de.quaneza.mobile.support.AlertDialogBuilder
import de.quaneza.mobile.support.ConsentStore
import de.quaneza.mobile.support.Navigator
import de.quaneza.mobile.deeplinks.util.progressSnackbar
import de.quaneza.mobile.deeplinks.util.showSnackbar
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference

class InAppUpdatePresenter(activity: BaseActivity) {

    /**
     * Created at most once and then reused; stop() dismisses it but keeps the reference, so later
     * calls skip creation.
     */
    private var forceUpdateDialog: AlertDialog? = null
    private val activityRef = WeakReference(activity)

    /**
     * Built on first use from the constructor's activity rather than activityRef, so it can still
     * be created after stop() clears the reference.
     */
    private val interactor by lazy {
        val context = activity
        val updateProvider = InAppUpdateController(context)
        val killSwitch = ServiceLocator2.provideKillSwitch()
        AppUpdateManager(
            updateProvider,
            CheckVersionKilledUseCase(BuildConfig.VERSION_NAME, killSwitch),
            ResolveUpdateUseCase(ConsentStore.getInstance(context)),
            PreferenceStores.getPinStore(),
            ConsentStore.getInstance(context)
        )
    }

    /**
     * One progress snackbar is shared by the pending, downloading, downloaded and canceled states,
     * and it also captures the constructor's activity.
     */
    private val snackbar by lazy { activity.progressSnackbar(R.string.InAppUpdate_Flexible_Download_InProgress) }

    private fun showImmediateUpdate() {
        interactor.startImmediateUpdate()
    }

    private fun showFlexibleUpdate() {
        interactor.startFlexibleUpdate()
    }

    private fun dismissProgressSnackbar() {
        snackbar.dismiss()
    }

    private fun showDownloadedSnackbar() {
        // The progress snackbar is dismissed before the install prompt replaces it.
        val activity = activityRef.get() ?: return
        snackbar.dismiss()
        activity.showSnackbar(
            R.string.InAppUpdate_Flexible_Download_Success,
            R.string.InAppUpdate_Flexible_Download_Install
        ) {
            onInstallClicked(it)
        }
    }

    /**
     * The tapped view is unused; the tap is only forwarded to the interactor.
     */
    private fun onInstallClicked(it: View) {
        interactor.unregisterUpdateListener()
    }

    private fun showDownloadProgress(result: UpdateResult) {
        if (result !is ProgressResult) {
            return
        }
        // A zero total is replaced by 1 to avoid dividing by zero. For example, 512 of 2048 bytes
        // gives 25, and 333 of 1000 gives 33 because toInt truncates.
        val total = if (result.totalBytes == 0.toLong()) 1f else result.totalBytes.toFloat()
        val progress = (result.bytesDownloaded / total * 100.0).toInt()
        snackbar
            .setMessage(R.string.InAppUpdate_Flexible_Download_InProgress, progress.toString())
            .showDeterminate()
            .setProgress(progress)
            .showIfNotShown()
    }

    private fun showInstallFailed() {
        val activity = activityRef.get() ?: return
        // Retry only resets the interactor's update preference; it launches no flow here.
        activity.showSnackbar(R.string.InAppUpdate_Flexible_Install_Failed, R.string.App_Retry) {
            onRetryClicked(it)
        }
    }

    private fun onRetryClicked(it: View) {
        interactor.resetUpdatePref()
    }

    private fun showPendingSnackbar() {
        snackbar
            .setMessage(R.string.InAppUpdate_Flexible_Pending)
            .showIndeterminate()
            .showIfNotShown()
    }

    /**
     * The dialog cannot be cancelled by the user. The button handler is attached in the show
     * listener because the button exists only once the dialog is shown, and replacing its click
     * listener keeps the dialog open while the store opens.
     */
    private fun showForceUpdateDialog(showImmediately: Boolean) {
        val activity = activityRef.get() ?: return
        if (forceUpdateDialog == null) {
            val dialog = AlertDialogBuilder(activity)
                .setMessage(R.string.App_ForceUpdateMessage)
                .setPositiveButton(R.string.App_Update, null)
                .setCancelable(false)
                .create()
            dialog.setOnShowListener {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener {
                        Navigator.openAppInStore(activity)
                    }
            }
            dialog.show()
            forceUpdateDialog = dialog
        }
        // Runs on every call with showImmediately true, even when the dialog already existed.
        if (showImmediately) showImmediateUpdate()
    }

    private fun onUpdateStateChanged(result: UpdateResult) {
        log(this, "InAppUpdate new state: ${result.state} ${result.requiresAction}")
        // Both an available immediate update and a killed version show the force dialog, with
        // requiresAction deciding whether the immediate flow is launched too; any state not listed
        // is ignored.
        when (result.state) {
            UpdateState.IMMEDIATE_UPDATE_AVAILABLE -> showForceUpdateDialog(result.requiresAction)
            UpdateState.IMMEDIATE_UPDATE_STALLED -> showImmediateUpdate()
            UpdateState.FLEXIBLE_UPDATE_AVAILABLE -> showFlexibleUpdate()
            UpdateState.FLEXIBLE_UPDATE_PROGRESS_PENDING -> showPendingSnackbar()
            UpdateState.FLEXIBLE_UPDATE_PROGRESS_DOWNLOADING -> showDownloadProgress(result)
            UpdateState.FLEXIBLE_UPDATE_PROGRESS_DOWNLOADED -> showDownloadedSnackbar()
            UpdateState.FLEXIBLE_UPDATE_PROGRESS_CANCELED -> dismissProgressSnackbar()
            UpdateState.FLEXIBLE_UPDATE_PROGRESS_FAILED -> showInstallFailed()
            UpdateState.ERROR_PLAY_STORE_BUT_VERSION_IS_KILLED -> showForceUpdateDialog(result.requiresAction)
            else -> Unit
        }
    }

    private var updateSubscription: Disposable? = null

    fun start() {
        // Disposing the earlier subscription first means repeated start() calls leave a single
        // subscriber.
        updateSubscription?.dispose()
        updateSubscription = interactor.getResultStream()
            .subscribe { onUpdateStateChanged(it) }
    }

    fun stop() {
        interactor.refresh()
        updateSubscription?.dispose()
        updateSubscription = null
        // After this, the dialog and one-off snackbar methods return early, while the progress
        // snackbar still uses the constructor's activity.
        activityRef.clear()
        forceUpdateDialog?.dismiss()
    }

    fun resume() {
        // Results of this flow reach the UI only through the subscription made in start(), so
        // start() must have been called for them to show.
        interactor.startUpdateFlow()
    }
}
