package de.quaneza.mobile.main2

import de.quaneza.mobile.core.DefaultSchedulers
import de.quaneza.mobile.data.auth.AuthInteractor
import de.quaneza.mobile.data.profile.ProfileFeature
import de.quaneza.mobile.data.profile.ProfileFeaturesUseCase
import de.quaneza.mobile.data.util.DebugLog
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

/**
 * The features that the upload action sheet offers: those that any of the account's profiles
 * supports, and whether to offer the sign-up (an account used without a login).
 */
class FeatureSupportViewModel(
    private val profileFeaturesUseCase: ProfileFeaturesUseCase,
    private val authManager: AuthInteractor
) {

    sealed class FeatureSupportState {
        object Loading : FeatureSupportState()
        object Failed : FeatureSupportState()
        class Loaded(val features: List<ProfileFeature>, val showSignup: Boolean) : FeatureSupportState()
    }

    private val featuresSubject = BehaviorSubject.create<FeatureSupportState>()
    private var loading: Disposable? = null

    fun getFeatures(): Observable<FeatureSupportState> = featuresSubject

    /**
     * A load that is still running is dropped for the new one.
     */
    fun loadFeatures() {
        loading?.dispose()
        featuresSubject.onNext(FeatureSupportState.Loading)
        loading = profileFeaturesUseCase.getSupportedFeatures()
            .compose(DefaultSchedulers().applySingle())
            .subscribe({ features ->
                featuresSubject.onNext(FeatureSupportState.Loaded(features.toList(), authManager.needsDeviceLogin()))
            }, { error ->
                DebugLog.logException(error)
                featuresSubject.onNext(FeatureSupportState.Failed)
            })
    }
}
