/*
 * Drives the screen for one document. loadDocument fetches the document, then its available
 * actions, then follows the document's transfer status, and turns each step into a ViewState on a
 * replaying stream. loadResolution and loadActionState reuse the document and actions already held
 * in the latest state, fetch them only when they are missing, and answer with one-off Transition
 * events. Each loader keeps its own Disposable and cancels its previous run when called again, and
 * refresh cancels all three. Nothing is saved or restored through getState and setState.
 */
package de.quaneza.mobile.data.documents

import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.FeatureState
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.requireValue
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.NoSuchElementException

class DocumentViewModel(
        private val documentsInteractor: DocumentsInteractor,
        private val profileId: String?,
        private val documentId: String,
        private val documentActionAvailabilityUseCase: DocumentActionsLoader
) : LegacyView {

    enum class LoadState {
        INITIAL, DOCUMENT_METADATA_FETCHED, DOWNLOADING, SUCCESS, ERROR, ERROR_NOT_FOUND
    }

    sealed class Transition {
        class OpenDocumentTransition internal constructor(val profileId: String,
                                                          val documentId: String) : Transition()

        object IdleTransition : Transition()

        class ResolvedTransition internal constructor(val profileId: String,
                                                      val documentId: String,
                                                      val title: String?) : Transition()
    }

    class ViewState internal constructor(val loadState: LoadState,
                                         val document: Document? = null,
                                         val progress: FileTransferProgress? = null,
                                         val action: DocumentActionsLoader.DocumentActionResult? = null)

    private val stateSubject = BehaviorSubject.createDefault(ViewState(LoadState.INITIAL))
    private val transitionSubject = PublishSubject.create<Transition>()

    val states: Observable<ViewState>
        get() = stateSubject

    val transitions: Observable<Transition>
        get() = transitionSubject

    private var metadataSubscription: Disposable? = null
    private var actionSubscription: Disposable? = null
    private var resolutionSubscription: Disposable? = null
    /**
     * Time of the last DOWNLOADING emission. Because it starts at zero, the first download update
     * passes the throttle check.
     */
    private var lastDownloadEmitMillis: Long = 0L

    fun loadDocument() {
        metadataSubscription?.dispose()
        // The metadata state is emitted inside the actions map, so DOCUMENT_METADATA_FETCHED
        // appears only once both the document and its actions have loaded. A failure in either
        // step goes to the error handler below.
        metadataSubscription = documentsInteractor.getDocumentForProfile(profileId, documentId)
                .flatMap { document ->
                    documentActionAvailabilityUseCase.loadActions().map { result ->
                        emitState(LoadState.DOCUMENT_METADATA_FETCHED, document = document, action = result)
                        // The document is passed on so the status lookup uses the document's own
                        // profileId, which is available even when this view model's profileId is
                        // null.
                        document
                    }
                }
                .flatMapObservable { document -> documentsInteractor.getDocumentStatus(document.profileId, documentId) }
                .subscribe({ progressState ->
                    if (progressState.hasData()) {
                        // A status that has data counts as finished and is always emitted, without
                        // throttling.
                        emitState(LoadState.SUCCESS, progress = progressState)
                    } else {
                        // emit at most every 200ms, otherwise it gets spammed
                        val now = System.currentTimeMillis()
                        // Example: with the last emission at 10000 ms, an update at 10150 is
                        // dropped. An update at 10201 is emitted and becomes the new mark. An
                        // update exactly 200 ms later is also dropped, because the comparison is
                        // strict.
                        if (lastDownloadEmitMillis + DOWNLOAD_THROTTLE_MS < now) {
                            lastDownloadEmitMillis = now
                            emitState(LoadState.DOWNLOADING, progress = progressState)
                        }
                    }
                }, { e ->
                    DebugLog.logException(e)
                    // A NoSuchElementException from any step of the chain becomes ERROR_NOT_FOUND
                    // and every other error becomes ERROR. Both keep the document, progress and
                    // action from the earlier state.
                    if (e is NoSuchElementException) {
                        emitState(LoadState.ERROR_NOT_FOUND)
                    } else {
                        emitState(LoadState.ERROR)
                    }
                })
    }

    fun loadResolution() {
        resolutionSubscription?.dispose()
        // The state is read when the method is called. The subject is created with a default
        // value, so a value is present for the non-null assertion.
        resolutionSubscription = Single.just(stateSubject.value!!)
                .flatMap { state ->
                    if (state.document != null) {
                        // Reuses the document loaded by loadDocument instead of fetching it again.
                        Single.just(state.document)
                    } else {
                        documentsInteractor.getDocumentForProfile(profileId, documentId)
                    }
                }
                .subscribe({ document ->
                    val resolvingDocumentId = document.resolutionData?.initiatingDocumentId
                    // Only a document with an initiating document id produces a transition. The
                    // transition points at that initiating document, not this one, and carries no
                    // title.
                    if (resolvingDocumentId != null) {
                        transitionSubject.onNext(Transition.ResolvedTransition(document.profileId, resolvingDocumentId, null))
                    }
                }, { e ->
                    DebugLog.logException(e)
                })
    }

    fun loadActionState() {
        actionSubscription?.dispose()
        // The cached action result from the metadata step is reused when present; otherwise
        // actions are loaded fresh.
        actionSubscription = Single.just(stateSubject.value!!)
                .flatMap { state ->
                    if (state.action != null) Single.just(state.action) else documentActionAvailabilityUseCase.loadActions()
                }
                .subscribe({ documentAction ->
                    if (documentAction.attach == FeatureState.DISABLED) {
                        // A DISABLED attach state sends IdleTransition instead of opening the
                        // document.
                        transitionSubject.onNext(Transition.IdleTransition)
                    } else {
                        // Any attach state other than DISABLED opens the document; a null profileId
                        // falls back to the loaded document's, and with neither no transition is sent.
                        val openProfileId = profileId ?: stateSubject.value?.document?.profileId
                        if (openProfileId != null) {
                            transitionSubject.onNext(Transition.OpenDocumentTransition(openProfileId, documentId))
                        }
                    }
                }, { e -> DebugLog.logException(e) })
    }

    /**
     * loadState must always be given, while the other fields default to the latest state. For
     * example, DOWNLOADING updates keep the document and action set by DOCUMENT_METADATA_FETCHED.
     */
    private fun emitState(loadState: LoadState,
                          document: Document? = stateSubject.requireValue().document,
                          progress: FileTransferProgress? = stateSubject.requireValue().progress,
                          action: DocumentActionsLoader.DocumentActionResult? = stateSubject.requireValue().action) {
        stateSubject.onNext(ViewState(loadState, document, progress, action))
    }

    /**
     * Cancels running work only; the last state and lastDownloadEmitMillis are kept.
     */
    override fun refresh() {
        metadataSubscription?.dispose()
        actionSubscription?.dispose()
        resolutionSubscription?.dispose()
    }

    override fun getState(): Any? {
        return null
    }

    override fun setState(parcelable: Any?) {

    }

    companion object {
        private const val DOWNLOAD_THROTTLE_MS = 200L
    }
}
