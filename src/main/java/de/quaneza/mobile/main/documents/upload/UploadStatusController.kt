/*
 * Watches failed document uploads for an activity and shows the first one as a snackbar with a
 * retry action. subscribe() opens two streams. Every change of the failed list drives
 * showFailedUploads. Each login state with isLoggedOut set takes one snapshot of failed uploads
 * and runs restartUpload for each entry. The activity is held weakly, so once it is gone or
 * dispose() has cleared it, the snackbar and cancel steps are skipped.
 */
package de.quaneza.mobile.main.documents.upload

import android.view.View
import com.google.android.material.snackbar.Snackbar
import de.quaneza.mobile.BaseActivity
import de.quaneza.mobile.R
import de.quaneza.mobile.data.auth.AuthStore
import de.quaneza.mobile.data.documents.DocumentCountable
import de.quaneza.mobile.data.documents.DocumentUploadManager
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.main.documents.DocumentUploadService
import de.quaneza.mobile.pin2.ServiceLocator
import de.quaneza.mobile.deeplinks.util.showSnackbarWithDismiss
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference

class UploadStatusController(
    activity: BaseActivity,
    private val interactorLocator: ServiceLocator
) {

    companion object {

        /**
         * Handles click event on the 'retry' button of the Snackbar.
         * It renews last failed upload.
         */
        private fun onRetryClicked(
            controller: UploadStatusController,
            uploadId: Int,
            activity: BaseActivity,
            view: View
        ) {
            // uploadId is the count of the failed entry captured when the snackbar was built.
            controller.uploadInteractor.retryUpload(uploadId)
            DocumentUploadService.cancelNotification(activity.applicationContext, uploadId)
        }

        /**
         * This method is called when the list of failed uploads changes.
         * To have informed user about upload errors, we show one of them if there are failed
         * uploads left.
         */
        private fun onUploadsChanged(
            controller: UploadStatusController,
            failedUploads: List<DocumentCountable>
        ) {
            controller.showFailedUploads(failedUploads)
        }

        private fun isUploadable(it: AuthStore.LoginState): Boolean = it.isLoggedOut

        private fun loadUploads(
            uploadInteractor: DocumentUploadManager,
            it: AuthStore.LoginState
        ): ObservableSource<List<DocumentCountable>> {
            // take(1) makes this a single snapshot that completes. Each qualifying login state
            // acts on the failures present at that moment and does not keep reacting. The
            // LoginState argument is not used.
            return uploadInteractor.observeFailed().take(1)
        }

        private fun onFailedUploads(
            controller: UploadStatusController,
            uploads: List<DocumentCountable>?
        ) {
            // A null list does nothing. For each entry, its count is passed as the upload id.
            uploads?.forEach { documentCountable ->
                controller.restartUpload(documentCountable.count, documentCountable.profileId)
            }
        }

    }

    private val activityRef: WeakReference<BaseActivity> = WeakReference(activity)

    /**
     * Looked up from the locator on every access and never cached.
     */
    private val uploadInteractor: DocumentUploadManager
        get() = interactorLocator.getDocumentUploadManager()

    private var uploadSubscription: Disposable? = null
    private var documentSubscription: Disposable? = null
    private var snackbar: Snackbar? = null
    /**
     * Id of the upload whose snackbar is current, or null when none is shown.
     */
    private var failedUploadId: Int? = null

    private fun restartUpload(uploadId: Int, profileId: String) {
        // Does nothing once the activity is collected or dispose() has cleared the reference, so
        // nothing is cancelled then.
        val activity = activityRef.get() ?: return

        snackbar?.dismiss()
        uploadInteractor.cancelUpload(uploadId, profileId)
        DocumentUploadService.cancelNotification(activity.applicationContext, uploadId)
    }

    private fun showFailedUploads(failedUploads: List<DocumentCountable>) {
        val activity = activityRef.get()

        if (activity != null && failedUploads.isNotEmpty()) {
            // Only the first failure is shown. With failed ids [7, 9], the snackbar is for 7. Once
            // the list becomes [9], a new snackbar for 9 replaces it.
            val failed = failedUploads[0]
            val uploadId = failed.count
            val profileId = failed.profileId

            /**
             * Prevents duplicated Snackbar.
             */
            if (snackbar?.isShownOrQueued() == true && failedUploadId == uploadId) {
                return
            }

            snackbar?.dismiss()
            snackbar =
                activity.showSnackbarWithDismiss(
                    messageRes = R.string.InAppMsg_Upload_Failed_Label,
                    null,
                    iconRes = R.drawable.ic_snackbar_retry,
                    listener = { onRetryClicked(this, uploadId, activity, it) },
                    onDismiss = { restartUpload(uploadId, profileId) },
                )

            failedUploadId = uploadId
        } else {
            // An empty list or a missing activity hides any snackbar and forgets the id.
            snackbar?.dismiss()
            failedUploadId = null
        }
    }

    /**
     *  Binds [UploadStatusController] to Activity's lifecycle.
     */
    fun subscribe() {
        val uploadInteractor = interactorLocator.getDocumentUploadManager()

        // Disposing first means a repeated subscribe() leaves only one live stream of each kind.
        uploadSubscription?.dispose()
        uploadSubscription = uploadInteractor.observeFailed()
            .subscribe(
                { onUploadsChanged(this, it) },
                DebugLog::logException,
            )

        // Login state binding
        documentSubscription?.dispose()
        documentSubscription = interactorLocator.getAuthInteractor().loginStateStream()
            .switchMap {
                if (isUploadable(it)) loadUploads(uploadInteractor, it)
                else Observable.empty<List<DocumentCountable>>()
            }
            .subscribe(
                { onFailedUploads(this, it) },
                DebugLog::logException
            )
    }

    /**
     *  Unbinds [UploadStatusController] from Activity's lifecycle.
     */
    fun dispose() {
        snackbar?.dismiss()
        snackbar = null

        // With the reference cleared, later showFailedUploads calls take the hide branch, and
        // restartUpload returns early.
        activityRef.clear()

        uploadSubscription?.dispose()
        documentSubscription?.dispose()
    }
}
