/*
 * Loads the hint for one category name, pushes it to subscribers, and records a dismissal for that
 * same name. Hints go through a PublishSubject, so a subscriber sees only hints loaded after it
 * subscribes. No state is saved or restored.
 */
package de.quaneza.mobile.data.documents

import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

class CategoryHintViewModel(
        private val categoryName: String,
        private val categoryHintUseCase: CategoryInfoRepository,
        private val dismissedHintUseCase: DismissalStore
) : LegacyView {

    private val hintSubject = PublishSubject.create<CategoryInfo>()
    private val disposables = CompositeDisposable()

    fun getHints(): Observable<CategoryInfo> {
        return hintSubject
    }

    fun loadHint() {
        categoryHintUseCase.loadCategoryInfo(categoryName)
                .subscribe({ categoryInfo ->
                    hintSubject.onNext(categoryInfo)
                }, {
                    // No hint is shown when loading fails.
                })
                .addTo(disposables)
    }

    fun dismissHint(dismissed: Boolean) {
        // Nothing is recorded when dismissed is false.
        if (dismissed) {
            dismissedHintUseCase.markDismissed(categoryName)
        }
    }

    override fun refresh() {
        // clear disposes pending loads but leaves the container usable, so loadHint can run again.
        disposables.clear()
    }

    override fun getState(): Any? {
        return null
    }

    override fun setState(parcelable: Any?) {

    }
}
