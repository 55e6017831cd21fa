/*
 * Loads documents through a DocumentListLoader, narrowed by the filter last applied if there is
 * one, and publishes INITIAL, LOADING, SUCCESS or ERROR with the document list on a
 * BehaviorSubject. The current result is Serializable; getState hands it out and setState takes it
 * back, so it can be saved and restored through the LegacyView methods.
 */
package de.quaneza.mobile.conversation

import de.quaneza.mobile.data.documents.DocumentItem
import de.quaneza.mobile.data.documents.DocumentListLoader
import de.quaneza.mobile.data.documents.filter.FilterCriteria
import de.quaneza.mobile.data.documents.filter.isUnfiltered
import de.quaneza.mobile.data.documents.filter.FilterDocumentPresenter
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logException
import de.quaneza.mobile.data.util.logging.requireValue
import java.io.Serializable
import java.util.Date
import io.reactivex.disposables.Disposable

class DocumentListViewModel(private val useCase: DocumentListLoader) : LegacyView {

    private val stateSubject = io.reactivex.subjects.BehaviorSubject.createDefault(DocumentListResult(State.INITIAL))
    /**
     * Null until filterDocuments stores criteria; every load passes this value, so reloads keep
     * the last filter.
     */
    private var currentFilter: FilterCriteria? = null
    private var subscription: Disposable? = null

    /**
     * LOADING and ERROR reuse the list of the current result, so the last documents stay in the
     * emitted state while reloading or after a failure.
     */
    private fun emitState(state: State, documents: List<DocumentItem> = stateSubject.requireValue().documentList) {
        stateSubject.onNext(
            DocumentListResult(state, documents))
    }

    override fun refresh() { subscription?.dispose() }

    override fun getState(): Any? { return stateSubject.requireValue() }

    override fun setState(viewState: Any?) {
        // Values of any other type are ignored; a matching value is also emitted to current
        // observers.
        if (viewState is DocumentListResult) { stateSubject.onNext(viewState) }
    }

    fun getStates(): io.reactivex.subjects.BehaviorSubject<DocumentListResult> { return stateSubject }

    fun getSubscription() = subscription

    fun loadDocuments() {
        subscription?.dispose()
        subscription = useCase.loadDocuments(true, emptyList(), currentFilter)
            .doOnSubscribe { emitState(State.LOADING) }
            .subscribe({ emitState(State.SUCCESS, it) }) {
                it.logException()
                emitState(State.ERROR)
            }
    }

    fun filterDocuments(
        categoryList: List<FilterDocumentPresenter.FilterCategoryModel>, fromDate: Date, untilDate: Date, minDate: Date, maxDate: Date,
    ) {
        // When isUnfiltered reports true for the stored filter and the new values, the filter is
        // left as it is and nothing reloads.
        if (isUnfiltered(currentFilter, categoryList, fromDate, untilDate, minDate, maxDate)) { return }
        currentFilter = FilterCriteria(categoryList, fromDate, untilDate, minDate, maxDate)
        loadDocuments()
    }

    fun setSubscription(usecase: Disposable?) {
        subscription = usecase
    }

    class DocumentListResult(
        val state: State, val documentList: List<DocumentItem> = emptyList(),
    ) : Serializable

    enum class State { INITIAL, LOADING, SUCCESS, ERROR }
}
