package app.preview

import app.config.Presenter
import app.config.rx.Status
import de.quaneza.data.common.PageItem
import de.quaneza.data.common.PageRepository
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

/**
 * Presenter in MVP pattern for page preview.
 */
class PagePreviewPresenter(
        private val id: String,
        private val useCase: PageRepository
) : Presenter {
    /** Contains all subscriptions used by this Presenter. */
    private var subscription: io.reactivex.disposables.Disposable? = null
    /** Observable to signalise changes in the state of the view based on this presenter. */
    private val stateSubject: BehaviorSubject<PreviewState> = BehaviorSubject.create()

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
     * Return the observable of the page preview and start a new preview request on subscription.
     */
    fun getState(): Observable<PreviewState> {
        // Each subscription starts a new request. onSubscribe runs before the BehaviorSubject
        // replays its value, so a new subscriber sees LOADING first.
        return stateSubject
                .doOnSubscribe(this::onPreviewRequested)
    }

    private fun onPreviewRequested(disposable: Disposable) {
        stateSubject.onNext(PreviewState(Status.LOADING, null,null))
        // A later subscription cancels the earlier request, so only the newest result is emitted.
        subscription?.dispose()
        subscription = useCase.pagesById(id)

                .subscribe(this::onPreviewLoaded, this::onPreviewError)
    }

    private fun onPreviewLoaded(page: PageItem) {
        stateSubject.onNext(PreviewState(Status.SUCCESS, page, null))
    }

    private fun onPreviewError(e: Throwable) {
        // The error travels inside the state instead of terminating the subject, so later
        // subscriptions can still retry.
        stateSubject.onNext(PreviewState(Status.ERROR, null, e))
    }

    class PreviewState(state: app.config.rx.Status, data : PageItem? = null, error: Throwable? = null) :
            app.config.rx.Resource<PageItem>(state, data, error) {
        /**
         * This is null in the LOADING and ERROR states.
         */
        fun getPage() : PageItem? = data
    }
}
