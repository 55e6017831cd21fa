/*
 * Runs the injected scale-down use case and turns its progress into ScanState updates, while
 * passing user commands to the view as ScanAction events. State is held in a BehaviorSubject
 * seeded with INITIAL and a PageItem2 whose lambda returns null, so a new subscriber to getState
 * receives the latest state at once. Actions use a PublishSubject, so only subscribers present at
 * the moment of emission see them. Calling start emits LOADING on subscription, then SUCCESS with
 * the result or ERROR.
 */
package app.scan

import app.config.Presenter
import app.config.rx.UseCase
import de.quaneza.mobile.data.util.logging.requireValue
import de.quaneza.scanlib.imaging.logMessage
import de.quaneza.data.common.IDocumentMetadataProvider
import de.quaneza.data.common.PageItem2
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.io.Serializable

/**
 * Presenter in MVP pattern for digitalised document scan.
 */
class DocumentScanPresenter(
        private val metadataProvider: IDocumentMetadataProvider,
        private val useCaseScaleDown: UseCase<PageItem2>
) : Presenter {
    /** Contains all subscriptions used by this Presenter. */
    private var subscription: io.reactivex.disposables.Disposable? = null
    /** Observable to signalise changes in the state of the view based on this presenter. */
    private val stateSubject: BehaviorSubject<ScanState> =
            BehaviorSubject.createDefault(ScanState(ScanStatus.INITIAL, documentName, PageItem2({ null })))

    /**
     * Reads documentName again for each state, so a changed name in the metadata provider appears
     * with the next emission.
     */
    private fun emitState(status : ScanStatus, item : PageItem2) {
        stateSubject.onNext(
                ScanState(status, documentName, item)
        )
    }

    /**
     * Has no backing field and is also read while stateSubject is initialized, so the provider
     * must already hold metadata when the presenter is constructed.
     */
    private val documentName: String
        get() = metadataProvider.documentMetadata.documentName
    /** Observable to signalise changes to the view. */
    private val actionSubject: PublishSubject<ScanAction> = PublishSubject.create()

    /** Will be invoked if the presenter should be disposed of. */
    override fun dispose() {
        subscription?.dispose()
    }

    override fun getPayload(): Any? {
        return null
    }

    override fun setPayload(payload: Any?) {

    }

    /**
     * Return the observable of the scan state.
     */
    fun getState(): Observable<ScanState> {
        return stateSubject
    }

    fun getActions(): Observable<ScanAction> = actionSubject

    fun start() {
        // Dropping the previous run makes a repeated start restart the work rather than run two at
        // once.
        subscription?.dispose()
        // No schedulers are applied, so callbacks arrive on whatever thread the use case's
        // observable emits on.
        subscription = useCaseScaleDown.execute()
                .doOnSubscribe(this::onLoading)
                .subscribe(this::onSuccess, this::onError)
    }

    private fun onLoading(disposable: Disposable) {
        // Carries over the page from the latest state, for example an earlier SUCCESS image, so
        // the view can keep it while reloading.
        emitState(ScanStatus.LOADING, stateSubject.requireValue().getData());
    }

    private fun onSuccess(item: PageItem2) {
        emitState(ScanStatus.SUCCESS, item);
    }

    private fun onError(e: Throwable) {
        // Replaces the page with one whose lambda returns null, so a failed run does not keep the
        // earlier image.
        emitState(ScanStatus.ERROR, PageItem2({ null }));
        logMessage(throwable = e)

    }

    fun close() {
        // Not replayed, so a view that subscribes after this call never receives it.
        actionSubject.onNext(ScanAction.CLOSE)
    }

    fun cropImage() {
        actionSubject.onNext(ScanAction.CROP_IMAGE)
    }

    fun retryCapture() {
        actionSubject.onNext(ScanAction.RETRY_CAPTURE)
    }

    fun rotateImage() {
        actionSubject.onNext(ScanAction.ROTATE_IMAGE)
    }

    fun saveImage() {
        actionSubject.onNext(ScanAction.SAVE_IMAGE)
    }

    enum class ScanStatus {
        INITIAL,
        LOADING,
        SUCCESS,
        ERROR
    }

    enum class ScanAction {
        RETRY_CAPTURE,
        ROTATE_IMAGE,
        CROP_IMAGE,
        SAVE_IMAGE,
        CLOSE
    }

    class ScanState(private val state: ScanStatus, private val docName: String, private val data: PageItem2) : Serializable {

        fun getData() : PageItem2 = data

        fun getDocName() : String = docName

        fun getState() : ScanStatus = state
    }
}
