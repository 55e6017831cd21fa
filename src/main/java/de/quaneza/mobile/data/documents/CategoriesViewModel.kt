/*
 * Loads a profile's categories into a replaying state stream and lets the caller pick one and
 * confirm it. Each StateResult holds the load state, the category list and the current selection.
 * emitState copies the latest value into any field it is not given, so loading and selecting never
 * overwrite each other. confirmSelection reads the selection back from that state and sends a
 * one-off CategorySelection on the transitions stream. getState and setState expose the same
 * StateResult so it can be saved and restored.
 */
package de.quaneza.mobile.data.documents

import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.requireValue
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.io.Serializable

class CategoriesViewModel(private val categoriesUseCase: DocumentsInteractor, private val profileId: String) : LegacyView {

    private val stateSubject = BehaviorSubject.createDefault(StateResult(CategoriesLoadState.INITIAL))
    private val transitionSubject = PublishSubject.create<CategorySelection>()
    private var loadSubscription: Disposable? = null

    val states: Observable<StateResult>
        get() = stateSubject

    val transitions: Observable<CategorySelection>
        get() = transitionSubject

    fun loadCategories() {
        // Disposing the earlier request first means a repeated call cancels it, so only the newest
        // result reaches the state.
        loadSubscription?.dispose()
        loadSubscription = categoriesUseCase.getCategories(profileId)
                .doOnSubscribe { emitState(CategoriesLoadState.LOADING) }
                .subscribe({ categories ->
                    emitState(CategoriesLoadState.SUCCESS, categories)
                }, { e ->
                    DebugLog.logException(e)
                    // The list and selection from the last state are carried over, so an earlier
                    // successful load stays visible alongside ERROR.
                    emitState(CategoriesLoadState.ERROR)
                })
    }

    fun selectCategory(category: Category) {
        // Only the selection changes. For example, a SUCCESS state with three categories stays
        // SUCCESS with the same three.
        emitState(selected = category)
    }

    fun confirmSelection() {
        val stateValue = stateSubject.value
        val selected = stateValue?.selected
        if (selected != null) {
            transitionSubject.onNext(CategorySelection(CategoryEvent.CATEGORY_SELECTED, selected))
        }
    }

    private fun emitState(state: CategoriesLoadState = stateSubject.requireValue().state,
                          categories: List<Category> = stateSubject.requireValue().categories,
                          selected: Category? = stateSubject.requireValue().selected) {
        stateSubject.onNext(StateResult(state, categories, selected))
    }

    enum class CategoriesLoadState {
        INITIAL, LOADING, SUCCESS, ERROR
    }

    data class StateResult(val state: CategoriesLoadState,
                           val categories: List<Category> = emptyList(),
                           val selected: Category? = null) : Serializable

    enum class CategoryEvent {
        CATEGORY_SELECTED
    }

    class CategorySelection internal constructor(val state: CategoryEvent, val selected: Category)

    /**
     * Only a pending load is cancelled; the last emitted state is kept.
     */
    override fun refresh() {
        loadSubscription?.dispose()
    }

    override fun getState(): Any? {
        return stateSubject.value
    }

    override fun setState(state: Any?) {
        // A null argument returns without emitting, so the current state stays.
        stateSubject.onNext(state as StateResult? ?: return)
    }
}
