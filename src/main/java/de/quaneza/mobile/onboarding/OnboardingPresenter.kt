/*
 * Loads the profile features and emits, wrapped in a Result on a PublishSubject, those whose
 * onboarding has not been shown and which are in this presenter's supportedFeatures list. Only
 * observers subscribed before the result arrives receive it. Subclasses such as
 * UploadDocumentOnboarding fix the supported list.
 */
package de.quaneza.mobile.onboarding

import de.quaneza.mobile.data.profile.ProfileFeature
import de.quaneza.mobile.data.profile.ProfileFeaturesUseCase
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logException
import de.quaneza.mobile.data.util.logging.addTo
import io.reactivex.Observable

open class OnboardingPresenter(
    private val profileFeatureSupportUseCase: ProfileFeaturesUseCase,
    private val onboardShownUseCase: OnboardingShownUseCase,
    private val supportedFeatures: List<ProfileFeature>,
) : LegacyView {

    private val resultSubject = io.reactivex.subjects.PublishSubject.create<Result>()

    override fun getState() = Unit

    override fun setState(viewState: Any?) {}

    private val disposables = io.reactivex.disposables.CompositeDisposable()

    private fun emitResult(state: State, features: Array<ProfileFeature>) {
        resultSubject.onNext(Result(state, features))
    }

    private fun onFeaturesLoaded(features: Array<ProfileFeature>) {
        // Order follows the loaded array; for loaded [A, B, C] with A already shown and
        // supportedFeatures [B], the emitted array is [B].
        val hasntBeenShown = features.filter { !onboardShownUseCase.isShown(it) }
        val supported = hasntBeenShown.filter { supportedFeatures.contains(it) }.toTypedArray()
        emitResult(State.SUCCESS, supported)
    }

    private fun onFeaturesError(e: Throwable) {
        e.logException()
        // A failed load is logged and still reported as SUCCESS with no features, so observers
        // never see an error state.
        emitResult(State.SUCCESS, emptyArray())
    }

    /**
     * clear disposes the running load but leaves the container usable, so loadSupportedFeatures
     * can be called again.
     */
    override fun refresh() { disposables.clear() }

    fun getResults(): Observable<Result> { return resultSubject }

    fun showOnboardingFor(features: Array<ProfileFeature>) {
        features.forEach { if (!onboardShownUseCase.isShown(it)) { onboardShownUseCase.clearShown(it) } }
    }

    fun loadSupportedFeatures() {
        profileFeatureSupportUseCase.getSupportedFeatures()
            .subscribe(
                this::onFeaturesLoaded,
                this::onFeaturesError,
            ).addTo(disposables)
    }

    class Result(val state: State, val supportedFeatures: Array<ProfileFeature>)

    enum class State { SUCCESS }
}
