/*
 * Turns the upload manager's status stream into UploadStatus values for the UI. observeUploads
 * keeps only UploadProgressEntry items and maps each one to UPLOADING or FINISHED, or to ERROR if
 * the stream fails. stateSubject replays the latest status to new observers of state. Both
 * subscriptions are released in onCleared, which unsubscribe also calls.
 */
package de.quaneza.mobile.data.documents

import androidx.lifecycle.ViewModel
import de.quaneza.mobile.data.util.DebugLog
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Predicate
import io.reactivex.subjects.BehaviorSubject

class DocumentUploadViewModel(private val uploadInteractor: DocumentUploadManager) : ViewModel() {

    private var uploadSubscription: Disposable? = null
    private var delegateSubscription: Disposable? = null

    private val stateSubject: BehaviorSubject<UploadStatus> = BehaviorSubject.create()

    val state: Observable<UploadStatus> = this.stateSubject

    /**
     * When an upload completes, FINISHED is published before resetStatus, so observers get the
     * final progress before the manager's status is reset.
     */
    private fun onUploadProgress(progress: UploadProgressEntry) {
        when {
            progress.isComplete -> {
                this.stateSubject.onNext(UploadStatus(UploadState.FINISHED, progress))
                this.uploadInteractor.resetStatus()
            }
            else -> this.stateSubject.onNext(UploadStatus(UploadState.UPLOADING, progress))
        }
    }

    /**
     * The ERROR status keeps the last known progress, or null if no progress has arrived yet.
     */
    private fun onUploadError(e: Throwable) {
        DebugLog.logException(e)
        val progress = this.stateSubject.value?.progress
        this.stateSubject.onNext(UploadStatus(UploadState.ERROR, progress))
    }

    override fun onCleared() {
        this.uploadSubscription?.dispose()
        this.delegateSubscription?.dispose()
    }

    /**
     * Items that are not UploadProgressEntry are dropped by the filter before the cast, so the
     * cast cannot fail on them.
     */
    fun observeUploads() {
        this.uploadSubscription = this.uploadInteractor.observeStatus()
            .filter(ActiveUploadFilter)
            .cast(UploadProgressEntry::class.java)
            .subscribe(
                { this.onUploadProgress(it) },
                { this.onUploadError(it) }
            )
    }

    fun unsubscribe() {
        this.onCleared()
    }

    /**
     * The sync result is ignored; only its errors are logged.
     */
    fun subscribeToDelegate(uploadDelegate: DocumentSyncable) {
        this.delegateSubscription = uploadDelegate.sync()
            .subscribe({}, { DebugLog.logException(it) })
    }

    object ActiveUploadFilter : Predicate<Any> {
        override fun test(it: Any) = it is UploadProgressEntry
    }

    class UploadStatus(val state: UploadState, val progress: UploadProgressEntry? = null)
    enum class UploadState {
        INITIAL, UPLOADING, FINISHED, ERROR
    }

}
