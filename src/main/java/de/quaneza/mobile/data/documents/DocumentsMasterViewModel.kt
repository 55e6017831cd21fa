/*
 * Drives a document list screen through two streams: a replayed state stream of StateResult values
 * and an event stream of TransitionResult values for one-off UI actions. Each public operation
 * starts one Rx subscription and first disposes the one still held in its own slot, so repeated
 * calls replace rather than stack; refresh() disposes all of them. fetchDocuments zips upload
 * eligibility, payment support and the document list, loaded with the current filterDocIds and
 * filter, into one SUCCESS state. It emits LOADING on subscribe and ERROR on failure. getState and
 * setState save and restore the state together with the filtered ids as a map.
 */
package de.quaneza.mobile.data.documents

import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.interactions.InteractionThrottle
import de.quaneza.mobile.data.documents.filter.FilterDocumentPresenter.FilterCategoryModel
import de.quaneza.mobile.data.documents.filter.FilterCriteria
import de.quaneza.mobile.data.documents.filter.isUnfiltered
import de.quaneza.mobile.data.documents.payment.PaymentPromptUseCase
import de.quaneza.mobile.data.documents.payment.SupportsPaymentUseCase
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logException
import de.quaneza.mobile.data.util.logging.requireValue
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.io.Serializable
import java.util.Date
import java.util.concurrent.TimeUnit

@Suppress("LongParameterList")
class DocumentsMasterViewModel(
    private val supportsUploadUseCase: UploadEligibility,
    private val getDocsUseCase: DocumentListLoader,
    private val markAsPaidObserver: PaidChangeObserver,
    private val unreadDocObserver: DocumentChangeNotifier,
    private val supportPaymentExtractionUseCase: PaymentPromptUseCase,
    private val profileSupportsPaymentFeatureUseCase: SupportsPaymentUseCase,
    private val waitingTimesAlertUseCase: ScanAlertSource,
    private val inAppReviewUseCase: InteractionThrottle,
    private val schedulers: Schedulers
) : LegacyView {
    /**
     * Each slot holds at most one live subscription; the matching method disposes the old one
     * before assigning a new one.
     */
    private var documentsDisposable: Disposable? = null
    private var uploadDisposable: Disposable? = null
    private var unreadDisposable: Disposable? = null
    private var waitingTimesDisposable: Disposable? = null
    private var reviewDisposable: Disposable? = null

    /**
     * Stays null until setFilter accepts a first filter, and is passed unchanged to the document
     * loader.
     */
    private var filter: FilterCriteria? = null
    /**
     * Only requestRefresh sets this flag and nothing here clears it, so once set,
     * checkUploadSupport re-emits RefreshRequested instead of querying upload support.
     */
    private var refreshRequested = false

    /**
     * Starts at INITIAL so that requireValue in emitState always finds a value, and new
     * subscribers receive the latest state at once.
     */
    private val stateSubject = BehaviorSubject.createDefault(StateResult(State.INITIAL))
    /**
     * A PublishSubject replays nothing, so subscribers get only events emitted after they
     * subscribe.
     */
    private val transitionSubject: PublishSubject<TransitionResult> = PublishSubject.create()

    /* Restored through setState */
    private val filterDocIds = mutableListOf<String>()

    val state: Observable<StateResult>
        get() = stateSubject

    val transitions: Observable<TransitionResult>
        get() = transitionSubject


    fun observeWaitingTimesAlert() {
        waitingTimesDisposable?.dispose()
        waitingTimesDisposable = waitingTimesAlertUseCase
            .observeTimesAlertEnabled()
            .subscribe(::onWaitingTimesAlert, ::logException)
    }

    fun requestRefresh() {
        refreshRequested = true
        transitionSubject.onNext(TransitionResult.RefreshRequested)
    }

    fun checkUploadSupport() {
        if (refreshRequested) {
            transitionSubject.onNext(TransitionResult.RefreshRequested)
            return
        }
        uploadDisposable?.dispose()
        uploadDisposable = Single
            .zip(
                supportsUploadUseCase.observeUploadAbility(),
                supportPaymentExtractionUseCase.shouldShowPrompt(),
                ::Pair
            )
            .subscribe(::onSupportsUploadResult, ::onStateError)
    }

    /**
     * With upload enabled and the prompt due, this emits UploadEnabled; with upload enabled and no
     * prompt, ShowUploadButton; when upload is not enabled, HideUploadButton, whatever the prompt
     * result.
     */
    private fun onSupportsUploadResult(t: Pair<UploadEligibility.UploadEligibilityState, Boolean>) =
        when {
            t.first.isEnabled && t.second -> {
                transitionSubject.onNext(TransitionResult.UploadEnabled)
            }
            t.first.isEnabled -> {
                transitionSubject.onNext(TransitionResult.ShowUploadButton)
            }
            else -> {
                transitionSubject.onNext(TransitionResult.HideUploadButton)
            }
        }

    /**
     * Uses emitState defaults, so the error state keeps the last documents and flags.
     */
    private fun onStateError(e: Throwable) {
        e.logException()
        emitState(State.ERROR)
    }

    /**
     * The defaults are read from the current state on each call, so passing only a state copies
     * everything else; for example, emitState(LOADING) after a SUCCESS with 5 documents still
     * carries those 5.
     */
    private fun emitState(
        state: State,
        documents: List<DocumentItem> = stateSubject.requireValue().documents,
        showUpload: Boolean = stateSubject.requireValue().showUpload,
        uploadEnabled: Boolean = stateSubject.requireValue().uploadEnabled,
        supportsPayment: Boolean = stateSubject.requireValue().supportsPayment
    ) = postState(StateResult(state, documents, showUpload, uploadEnabled, supportsPayment))

    private fun postState(stateResult: StateResult) {
        stateSubject.onNext(stateResult)
    }

    private fun buildState(
        docIds: List<String>,
        supportsUpload: UploadEligibility.UploadEligibilityState,
        supportsPayment: Boolean,
        documents: List<DocumentItem>
    ): StateResult {
        // The previous size is read before the new state is posted, because this runs inside the
        // zip function. NewDocumentsFound fires only when a non-empty list grew: 3 to 5 fires,
        // while 0 to 5, 5 to 5 and 5 to 3 do not. LOADING carries documents forward, so it does
        // not reset this count.
        val previousSize = stateSubject.value?.documents?.size ?: 0
        val newSize = documents.size
        if (previousSize in 1..(newSize - 1)) {
            transitionSubject.onNext(TransitionResult.NewDocumentsFound)
        }
        // The upload button is shown only when upload is available and no filtered ids are set;
        // uploadEnabled mirrors isEnabled directly.
        return StateResult(
            State.SUCCESS,
            documents,
            supportsUpload.isAvailable && docIds.isEmpty(),
            supportsUpload.isEnabled,
            supportsPayment
        )
    }

    @Suppress("LongParameterList")
    fun fetchDocuments(forceRefresh: Boolean) {
        documentsDisposable?.dispose()
        val documentsFlow = getDocsUseCase.loadDocuments(forceRefresh, filterDocIds, filter)
        // zip emits only after all three sources succeed, and any single error routes to
        // onDocumentsError. doOnSubscribe posts LOADING before any source result arrives.
        documentsDisposable =
            Single
                .zip(
                    supportsUploadUseCase.observeUploadAbility(),
                    profileSupportsPaymentFeatureUseCase.isSupported(),
                    documentsFlow,
                    { supportsUpload: UploadEligibility.UploadEligibilityState,
                      supportsPayment: Boolean,
                      documents: List<DocumentItem> ->
                        buildState(filterDocIds, supportsUpload, supportsPayment, documents)
                    }
                )
                .doOnSubscribe { onLoadingStarted() }
                .subscribe(::onStateResult, ::onDocumentsError)
    }

    private fun onLoadingStarted() {
        emitState(State.LOADING)
    }

    private fun onStateResult(result: StateResult) {
        postState(result)
    }

    private fun onDocumentsError(e: Throwable) {
        e.logException()
        emitState(State.ERROR)
    }

    fun openProfileDocument(
        profileId: String,
        todoId: String?
    ) {
        if (todoId == null) {
            transitionSubject.onNext(TransitionResult.OpenProfile(profileId))
        } else {
            transitionSubject.onNext(TransitionResult.OpenTodo(profileId, todoId))
        }
    }

    fun setFilter(
        categoryList: List<FilterCategoryModel>,
        fromDate: Date,
        untilDate: Date,
        minDate: Date,
        maxDate: Date
    ) {
        // Returns early when isUnfiltered returns true for the stored filter and the new values,
        // leaving the filter unchanged and skipping the reload.
        if (isUnfiltered(this.filter, categoryList, fromDate, untilDate, minDate, maxDate))
            return

        // The new criteria are stored before the non-forced reload so that fetchDocuments passes
        // them to the loader.
        this.filter = FilterCriteria(categoryList, fromDate, untilDate, minDate, maxDate)
        fetchDocuments(false)
    }

    /**
     * Replaces the contents in place, keeping the same list instance that getState hands out. It
     * does not trigger a reload.
     */
    fun setFilteredDocIds(documentList: List<String>) {
        filterDocIds.clear()
        filterDocIds.addAll(documentList)
    }

    /**
     * Only cancels subscriptions and neither clears nor emits state, so each stream must be
     * restarted by calling its method again.
     */
    override fun refresh() {
        documentsDisposable?.dispose()
        unreadDisposable?.dispose()
        reviewDisposable?.dispose()
        uploadDisposable?.dispose()
        waitingTimesDisposable?.dispose()
    }

    @Suppress("UNCHECKED_CAST")
    override fun setState(state: Any?) {
        // A null state is ignored. Otherwise the map must have the shape produced by getState, and
        // the casts throw if a key is missing or holds another type. The filter and
        // refreshRequested are not part of the saved map.
        if (state == null) return
        (state as Map<String, Any>).let {
            val restoredState = it[stateKey] as StateResult
            stateSubject.onNext(restoredState)
            val filterDocIds = it[filteredDocIdsKey] as MutableList<String>
            setFilteredDocIds(filterDocIds)
        }
    }

    /**
     * Holds the current StateResult and the live filterDocIds list under the two companion keys.
     */
    override fun getState() =
        mapOf(
            stateKey to stateSubject.value,
            filteredDocIdsKey to filterDocIds
        )

    fun observeUnreadDocs() {
        unreadDisposable?.dispose()
        // Paid changes and document changes share one stream, and the debounce keeps only the last
        // event of any burst that arrives within 200 ms.
        unreadDisposable = Observable
            .merge(markAsPaidObserver.observe(), unreadDocObserver.observeChanges())
            .debounce(debounceMillis, TimeUnit.MILLISECONDS)
            .compose(schedulers.singleScheduler())
            .subscribe(::onUnreadDocs, ::logException)
    }

    /**
     * A completed MarkAsPaidChange shows the review prompt, an incomplete one is ignored, and any
     * other change hides the prompt.
     */
    private fun onUnreadDocs(change: Any) {
        if (change is MarkAsPaidChange) {
            if (!change.changeCompleted) return

            transitionSubject.onNext(TransitionResult.ShowReviewPrompt)
            return
        }
        transitionSubject.onNext(TransitionResult.HideReviewPrompt)
    }

    /**
     * Only tracks the interaction. Completion does nothing and errors are only logged.
     */
    fun requestInAppReview(interactionType: Int) {
        reviewDisposable?.dispose()
        reviewDisposable = inAppReviewUseCase
            .trackInteraction(interactionType)
            .compose(schedulers.completableScheduler())
            .subscribe(::onReviewRequested, ::logException)
    }

    private fun onReviewRequested() { /* no-op */
    }

    private fun onWaitingTimesAlert(showAlert: Boolean) {
        transitionSubject.onNext(TransitionResult.ShowWaitingTimesAlert(showAlert))
    }

    /**
     * The keys name the entries of the map built by getState and read by setState.
     */
    private companion object {
        const val stateKey = "doc_master_vm_state"
        const val filteredDocIdsKey = "doc_master_vm_filtered_doc_ids"
        const val debounceMillis = 200L
    }

    enum class State {
        INITIAL,
        LOADING,
        SUCCESS,
        ERROR
    }

    /**
     * uploadEnabled defaults to true while the other flags default to false. The class is
     * Serializable so that it can be stored in the saved state map.
     */
    class StateResult(
        val state: State,
        val documents: List<DocumentItem> = emptyList(),
        val showUpload: Boolean = false,
        val uploadEnabled: Boolean = true,
        val supportsPayment: Boolean = false
    ) : Serializable

    /**
     * Object cases carry no data, while the class cases carry the ids or the flag that the screen
     * needs to act.
     */
    sealed class TransitionResult : Serializable {
        object ShowReviewPrompt : TransitionResult()
        object HideReviewPrompt : TransitionResult()
        object UploadEnabled : TransitionResult()
        object RefreshRequested : TransitionResult()
        object HideUploadButton : TransitionResult()
        object ShowUploadButton : TransitionResult()
        object NewDocumentsFound : TransitionResult()

        class OpenTodo(
            val profileId: String,
            val todoId: String
        ) : TransitionResult()

        class OpenProfile(val profileId: String) : TransitionResult()
        class ShowWaitingTimesAlert(val showWaitingTimesAlert: Boolean = false) : TransitionResult()
    }
}
