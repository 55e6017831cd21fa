package app.config

import de.quaneza.scanlib.imaging.logMessage
import de.quaneza.data.common.CheckRecommendationUseCase
import de.quaneza.data.common.GetRecommendationsUseCase
import de.quaneza.data.common.Recommendation
import de.quaneza.data.common.UncheckRecommendationUseCase
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Presenter in MVP pattern for recommendations.
 */
class RecommendationsPresenter(
    private val getRecommendations: GetRecommendationsUseCase,
    private val checkRecommendation: CheckRecommendationUseCase,
    private val uncheckRecommendation: UncheckRecommendationUseCase
) : Presenter {
    /** Contains all subscriptions used by this Presenter. */
    private var recommendationsSubscription: io.reactivex.disposables.Disposable? = null
    /**
     * Check and uncheck have separate handles, so a running check is not cancelled by an uncheck,
     * and vice versa.
     */
    private var checkSubscription: io.reactivex.disposables.Disposable? = null
    private var uncheckSubscription: io.reactivex.disposables.Disposable? = null
    /** Observable to signalise changes in the state of the view based on this presenter. */
    private val stateSubject: BehaviorSubject<RecommendationState> = BehaviorSubject.create()
    /**
     * A new subscriber gets the most recent state right away, because this is a BehaviorSubject.
     * Until the first load succeeds, it gets nothing.
     */
    private val stateObservable: Observable<RecommendationState> = stateSubject

    /** Will be invoked if the presenter should be disposed of. */
    override fun dispose() {
        checkSubscription?.dispose()
        uncheckSubscription?.dispose()
        recommendationsSubscription?.dispose()
    }

    override fun getPayload() : Unit {

    }

    override fun setPayload(payload: Any?) {

    }

    /** Get the observable for the state of the recommendations. */
    fun getStates(): Observable<RecommendationState> = stateObservable

    /**
     * Load the recommendations and signalise this to the view.
     */
    fun loadRecommendations() {
        // Cancel any earlier load so a slower, stale result cannot overwrite a newer one.
        recommendationsSubscription?.dispose()
        recommendationsSubscription = getRecommendations.execute()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onRecommendationsLoaded, this::onLoadError)
    }

    private fun onRecommendationsLoaded(list: List<Recommendation>) {
        // An empty list also gives true, because all() on no elements is true.
        val canUpload = list.all { it.isChecked }
        stateSubject.onNext(RecommendationState(canUpload, list))
    }

    /**
     * No state is emitted on failure, so the view keeps whatever state it last received.
     */
    private fun onLoadError(e: Throwable) {
        logMessage(throwable = e)

    }

    /**
     * Set the recommendation as checked.
     */
    fun checkRecommendation(recommendation: Recommendation) {
        // Starting a new check cancels one still in flight, even for a different recommendation.
        checkSubscription?.dispose()
        // No scheduler is set here. The result is not reloaded afterwards, so canUpload changes
        // only on the next loadRecommendations.
        checkSubscription = checkRecommendation.execute(recommendation)
                .subscribe(this::onCheckComplete, this::onCheckError)
    }

    /**
     * Set the recommendation as unchecked.
     */
    fun uncheckRecommendation(recommendation: Recommendation) {
        uncheckSubscription?.dispose()
        uncheckSubscription = uncheckRecommendation.execute(recommendation)
                .subscribe(this::onUncheckComplete, this::onUncheckError)
    }

    private fun onCheckComplete() {
    }

    private fun onCheckError(e: Throwable) {
        logMessage(throwable = e)

    }

    private fun onUncheckComplete() {
    }

    private fun onUncheckError(e: Throwable) {
        logMessage(throwable = e)

    }

    class RecommendationState(val canUpload: Boolean, val list: List<Recommendation>)
}
