/*
 * Keeps the document filter screen state for one profile in a BehaviorSubject, so a new observer
 * gets the latest state at once. loadFilters moves the state from LoadingState to either
 * LoadedState or ErrorState by zipping the category request with the contract start date request.
 * The reset, deselect and apply calls only edit a LoadedState and are ignored in any other state,
 * and applyFilters also fires a separate signal. getState and setState carry a LoadedState across
 * a view restore, and refresh or setState cancel a pending load.
 */
package de.quaneza.mobile.data.documents.filter

import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import java.io.Serializable
import java.util.Calendar
import java.util.Date

class FilterDocumentPresenter(
    private val getContractStartDate: GetContractStartDate,
    private val getFilterCategoriesUseCages: GetFilterCategoriesUseCase
) : LegacyView {

    /**
     * Starts empty, so observers see nothing until the first loadFilters call. Every later update
     * reads the current value and emits a modified copy.
     */
    private val stateSubject = io.reactivex.subjects.BehaviorSubject.create<FilterDocumentViewState>()
    /**
     * Emits only from applyFilters and keeps no value, so a subscriber that arrives later misses
     * earlier signals.
     */
    private val appliedSignal = io.reactivex.subjects.PublishSubject.create<Unit>()
    /**
     * Holds the zip subscription from loadFilters. Its entry stays after completion until it is
     * cleared, and the early-return check in loadFilters relies on that.
     */
    private var disposables = io.reactivex.disposables.CompositeDisposable()

    private fun currentDate(): Date = Calendar.getInstance().time

    /**
     * Cancels a pending load but keeps the current state. A LoadingState left behind then has no
     * subscription, so the next loadFilters call for that profile starts over.
     */
    override fun refresh() {
        disposables.clear()
    }

    /**
     * Only a LoadedState is handed out for saving, and a Loading or Error state comes back as
     * null.
     */
    override fun getState(): Any? {
        return stateSubject.getValue() as? FilterDocumentViewState.LoadedState
    }

    override fun setState(state: Any?) {
        if (state is FilterDocumentViewState.LoadedState) {
            // Cancels any pending load first, so its late result cannot replace the restored
            // state.
            disposables.clear()
            stateSubject.onNext(state)
        }
    }

    fun observeState(): io.reactivex.Observable<FilterDocumentViewState> = stateSubject

    fun observeApplied(): io.reactivex.Observable<Unit> = appliedSignal

    fun loadFilters(profileId: String) {
        // A repeat call for the profile already loaded, or still loading, can return early. Any other
        // call emits LoadingState before the new requests start.
        val current = stateSubject.getValue()
        // An ErrorState for the same profile falls through, so calling again retries. A
        // LoadingState whose subscription was cleared by refresh also reloads.
        if (current?.profileId == profileId &&
            (current is FilterDocumentViewState.LoadedState ||
                (current is FilterDocumentViewState.LoadingState && disposables.size() > 0))
        ) return

        stateSubject.onNext(FilterDocumentViewState.LoadingState(profileId))
        // Both requests run together, and the state is built only once both succeed. If either one
        // fails, the error handler emits ErrorState instead.
        io.reactivex.Single.zip(
            getFilterCategoriesUseCages.execute(profileId),
            getContractStartDate.execute(profileId)
        ) { categoryList, minDate ->
            FilterDocumentViewState.LoadedState(
                profile = profileId,
                categoryList = categoryList.map { FilterCategoryModel(it.id, false, it.enabled) },
                minDate = minDate,
                maxDate = currentDate(),
                fromDate = minDate,
                untilDate = currentDate()
            )
        }.subscribe(
            { state ->
                stateSubject.onNext(state)
            },
            { error ->
                stateSubject.onNext(FilterDocumentViewState.ErrorState(profileId, error))
            }
        ).addTo(disposables)
    }

    fun resetDateRange() {
        // Sets the selection back to the full range recorded at load time.
        val state = stateSubject.getValue() as? FilterDocumentViewState.LoadedState ?: return
        stateSubject.onNext(state.copy(fromDate = state.minDate, untilDate = state.maxDate))
    }

    fun deselectCategory(filterCategoryId: String) {
        // An id that matches no category leaves the list as it is, though an equal new state is
        // still emitted.
        val state = stateSubject.getValue() as? FilterDocumentViewState.LoadedState ?: return
        val updated = state.categoryList.map {
            if (it.id == filterCategoryId) it.copy(isSelected = false) else it
        }
        stateSubject.onNext(state.copy(categoryList = updated))
    }

    /**
     * Replaces the whole category list and both dates with the given values exactly as passed in.
     */
    fun applyFilters(
        filterCategoryModelList: List<FilterCategoryModel>,
        fromDate: Date,
        untilDate: Date
    ) {
        val state = stateSubject.getValue() as? FilterDocumentViewState.LoadedState ?: return
        stateSubject.onNext(
            state.copy(
                categoryList = filterCategoryModelList,
                fromDate = fromDate,
                untilDate = untilDate
            )
        )
        // Fires after the new state is emitted, so a listener that reads the state at that point
        // already sees the applied values.
        appliedSignal.onNext(Unit)
    }

    /**
     * Serializable like the view states, so a LoadedState holding these models can be saved and
     * restored.
     */
    data class FilterCategoryModel(
        val id: String,
        val isSelected: Boolean = false,
        val isEnabled: Boolean = true
    ) : Serializable

    /**
     * profileId comes from each subclass's own profile field, and loadFilters compares against it.
     */
    sealed class FilterDocumentViewState(val profileId: String) : Serializable {
        data class LoadingState(val profile: String) : FilterDocumentViewState(profile) {
            override fun toString(): String = "Loading(profile=$profile)"
        }

        data class LoadedState(
            val profile: String,
            val categoryList: List<FilterCategoryModel>,
            val minDate: Date,
            val maxDate: Date,
            val fromDate: Date,
            val untilDate: Date
        ) : FilterDocumentViewState(profile) {
            override fun toString(): String =
                "FilterDocumentViewLoaded(profile=$profile, categoryList=$categoryList, minDate=$minDate, " +
                    "maxDate=$maxDate, fromDate=$fromDate, untilDate=$untilDate)"
        }

        data class ErrorState(val profile: String, val throwable: Throwable) : FilterDocumentViewState(profile) {
            override fun toString(): String = "FilterDocumentViewLoadedError(profile=$profile, throwable=$throwable)"
        }
    }
}
