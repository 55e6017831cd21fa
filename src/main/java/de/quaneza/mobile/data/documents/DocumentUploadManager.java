/*
 * Uploads queued document submissions one at a time and publishes their progress, their failures
 * and the waiting queue as streams. enqueueUpload and retryUpload put a submission on
 * pendingQueue. startNextUpload takes the head, uploads its pages through FileUploader and, once
 * the files are up, creates the document through DocumentsGateway. Each entry goes to
 * statusSubject. A completed entry disposes the subscription and starts the next submission, while
 * an error parks the submission in failedUploads. uploadSubscription and currentUpload describe
 * the single active upload, and the synchronized methods keep starts and queue changes from
 * overlapping.
 */
package de.quaneza.mobile.data.documents;

import androidx.annotation.NonNull;

import de.quaneza.mobile.core.Schedulers;
import de.quaneza.mobile.data.auth.AuthGatewayFactory;
import de.quaneza.mobile.data.transfer.FileUploader;
import de.quaneza.mobile.data.transfer.UploadProgress;
import de.quaneza.mobile.data.util.DebugLog;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;

public class DocumentUploadManager {

    private final FileUploader uploadInteractor;
    private final Schedulers schedulers;
    private DocumentsGateway documentsGateway;
    /**
     * Null until the first start. A subscription that is not disposed means an upload is running,
     * and startNextUpload checks this before starting another.
     */
    private Disposable uploadSubscription;
    /**
     * Last submission taken from the queue. cancelUpload compares its count to decide whether to
     * stop the active upload.
     */
    private DocumentSubmission currentUpload;
    /**
     * A BehaviorSubject, so a new observer first receives the latest entry, such as the last
     * progress, failure or cancel.
     */
    private Subject<DocumentCountable> statusSubject;

    // Use case, upload multiple files at once: user wants to see which is in progress,
    // which are done, and if any are failed.
    private Subject<List<DocumentCountable>> failedSubject;
    /**
     * Snapshots of waiting submissions only. The active one is polled off the queue before the
     * snapshot is taken.
     */
    private Subject<List<DocumentCountable>> pendingSubject;
    private Deque<DocumentSubmission> pendingQueue = new ConcurrentLinkedDeque<>();
    /**
     * Set only by cancelUpload just before it disposes, so the dispose hook reports a cancel. It
     * is reset at each start, so a dispose after plain completion stays silent.
     */
    private AtomicBoolean cancelRequested = new AtomicBoolean(false);
    /**
     * Keyed by submission count, the same index the UI passes to retryUpload and cancelUpload. A
     * second failure with the same count replaces the first.
     */
    private Map<Integer, DocumentSubmission> failedUploads = new ConcurrentHashMap<>();

    public DocumentUploadManager(AuthGatewayFactory authGatewayFactory,
                                 FileUploader interactor, Schedulers schedulers) {

        this.documentsGateway = authGatewayFactory.create(DocumentsGateway.class);
        this.uploadInteractor = interactor;
        this.schedulers = schedulers;
        this.statusSubject = BehaviorSubject.create();
        this.failedSubject = BehaviorSubject.create();
        this.pendingSubject = BehaviorSubject.create();

    }

    /**
     * Called for each progress event of one submission. Unfinished events become ACTIVE entries.
     * The completed event triggers a synchronous Retrofit createDocument call, and the returned id
     * goes into a FINISHED entry at 100 of 100.
     */
    private void emitUpload(UploadProgress uploadProgress,
                            DocumentSubmission submission,
                            ObservableEmitter<UploadProgressEntry> emitter)
            throws Exception {

        if (!uploadProgress.isComplete()) {
            // upload progress data
            UploadProgressEntry status = UploadProgressEntry.createActive(submission.getCount(),
                    uploadProgress, submission.getProfileId());
            emitter.onNext(status);
        } else {
            // run doc creation on this thread
            NewDocument doc = new NewDocument(
                    uploadProgress.getUploadedFileIds(),
                    submission.isPdpConfirmed(),
                    submission.getPaymentExtractionConfirmed(),
                    submission.getTodoId());

            // Anything thrown here leaves the create lambda, and Observable.create turns it into
            // an error, so the submission ends up in onUploadError.
            String id = documentsGateway.createDocument(submission.getProfileId(), doc)
                    .execute()
                    .body() // Just wait for completion
                    .getId();

            // Got docId, send updates
            UploadProgressEntry createdStatus = UploadProgressEntry.createFinished(
                    submission.getCount(), 100, submission.getProfileId(), id);
            emitter.onNext(createdStatus);

        }
    }

    /**
     * Wraps one progress event in its own Observable, passed through the shared single-scheduler
     * transformer, so flatMap can merge the resulting entries into the upload stream.
     */
    private ObservableSource<UploadProgressEntry> startUpload(final DocumentSubmission submission,
                                                UploadProgress uploadProgress)
            throws Exception {

        return Observable.<UploadProgressEntry>create(emitter -> emitUpload(uploadProgress, submission, emitter))
                .compose(schedulers.singleScheduler());
    }

    /**
     * Runs from doOnDispose on every dispose, including the one after completion. It emits a
     * CANCEL entry only when cancelRequested is set.
     */
    private void emitCancelled(DocumentSubmission submission) throws Exception {
        if (cancelRequested.get()) {
            statusSubject.onNext(UploadProgressEntry.createCancelled(submission.getCount(),
                    submission.getProfileId()));
        }
    }

    /**
     * Receives every entry for the active submission. Only FINISHED entries count as complete, so
     * ACTIVE entries just pass on to statusSubject.
     */
    private void onProgress(UploadProgressEntry progress) throws Exception {
        statusSubject.onNext(progress);
        if (progress.isComplete()) {
            // Order matters: startNextUpload returns early unless the current subscription passes
            // its isDisposed() check, so dispose() is called on it first.
            uploadSubscription.dispose();
            startNextUpload();
        }
    }

    /**
     * Logs the error, reports an ERROR entry, keeps the submission for a later retry and then
     * moves on to the next queued submission.
     */
    private void onUploadError(DocumentSubmission submission, Throwable throwable)
            throws Exception {
        DebugLog.logException(throwable);
        // On the very first upload, the field can still be null if the error arrives while
        // subscribe is running.
        if (uploadSubscription != null) {
            uploadSubscription.dispose();
        }
        statusSubject.onNext(UploadProgressEntry.createFailed(submission.getCount(),
                submission.getProfileId()));
        failedUploads.put(submission.getCount(), submission);
        emitFailed();

        // Pick up next
        startNextUpload();
    }

    /**
     * Copies the values so observers get a fixed list rather than a view of the live map.
     */
    private void emitFailed() {
        failedSubject.onNext(new ArrayList<>(failedUploads.values()));
    }

    /**
     * Same snapshot approach for the queue, kept in queue order.
     */
    private void emitPending() {
        pendingSubject.onNext(new ArrayList<>(pendingQueue));
    }

    /**
     * Synchronized so two callers cannot both see an idle subscription and start two uploads.
     */
    private synchronized void startNextUpload() {

        // if we are already uploading, do nothing
        if (uploadSubscription != null && !uploadSubscription.isDisposed()) { return; }

        // if there is no pending upload, do nothing
        if (pendingQueue.isEmpty()) { return; }

        // time to start
        final DocumentSubmission allDocs = pendingQueue.poll();
        // Recorded before subscribing, so cancelUpload can match it while the first events arrive.
        currentUpload = allDocs;
        emitPending();
        cancelRequested.set(false);
        // Page events flow through flatMap into startUpload. The lambdas capture allDocs, so
        // failure entries and retries refer to this submission.
        uploadSubscription = uploadInteractor.uploadPageList(allDocs.getProfileId(), allDocs.getPages())
                .flatMap(uploadProgress -> startUpload(allDocs, uploadProgress))
                .doOnDispose(() -> emitCancelled(allDocs))
                .subscribe(this::onProgress, throwable -> onUploadError(allDocs, throwable));
    }

    /**
     * Drops a failed entry with this index and always emits a cancel entry for it. The current
     * subscription is ended only when it is uploading idx, and then the next
     * pending upload starts.
     */
    public synchronized void cancelUpload(int idx, String profileId) {
        failedUploads.remove(idx);
        statusSubject.onNext(UploadProgressEntry.createCancelled(idx, profileId));
        if (uploadSubscription != null && currentUpload != null && currentUpload.getCount() == idx) {
            // Set before dispose because the doOnDispose hook runs inside dispose and must see the
            // flag.
            cancelRequested.set(true);
            uploadSubscription.dispose();
            startNextUpload();
        }

        emitFailed();
    }

    /**
     * Pushes a DocumentsBadgeState as the latest status, replacing the last upload entry that new
     * observers would receive.
     */
    public void resetStatus() {
        statusSubject.onNext(new DocumentsBadgeState());
    }

    public Observable<DocumentCountable> observeStatus() {
        return statusSubject;
    }

    public Observable<List<DocumentCountable>> observeFailed() {
        return failedSubject;
    }

    public Observable<List<DocumentCountable>> observePending() {
        return pendingSubject;
    }

    /**
     * Counts waiting submissions only; the active upload is not included.
     */
    public int getPendingCount() {
        return pendingQueue.size();
    }

    /**
     * Unknown indexes are ignored. A known failure moves from failedUploads to the tail of the
     * queue, behind anything already waiting.
     */
    public synchronized void retryUpload(int idx) {
        DocumentSubmission document = failedUploads.get(idx);
        if (document != null) {
            failedUploads.remove(idx);
            pendingQueue.offer(document);
            emitPending();
            emitFailed();
            startNextUpload();
        }
    }


    /**
     * Adds the submission to the tail and starts at once if nothing is uploading. Otherwise it
     * waits for the current upload to finish or fail.
     */
    public synchronized void enqueueUpload(@NonNull DocumentSubmission upload) {
        pendingQueue.add(upload);
        emitPending();
        startNextUpload();
    }
}
