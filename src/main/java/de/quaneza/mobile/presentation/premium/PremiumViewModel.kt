package de.quaneza.mobile.presentation.premium

import androidx.lifecycle.ViewModel
import de.quaneza.mobile.data.profile.InteractorProfileSource
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.tariff.TariffPremium
import de.quaneza.mobile.data.util.logging.addTo
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.BehaviorSubject

/**
 * The premiums screen of a profile: the premium cards, those holding the tariff [tariffId] (the one
 * the screen was opened for) first, and the disclaimer for a profile without a full membership.
 */
class PremiumViewModel(
    private val tariffId: String,
    private val profileSource: InteractorProfileSource,
    private val getTariffPremium: GetTariffPremiumUseCase
) : ViewModel() {

    sealed class PremiumViewState {
        object Loading : PremiumViewState()
        class PremiumLoaded(val tariffPremiums: List<TariffPremium>, val showDisclaimer: Boolean) : PremiumViewState()
        class PremiumError(val throwable: Throwable) : PremiumViewState()
    }

    private val stateSubject = BehaviorSubject.create<PremiumViewState>()
    private val disposables = CompositeDisposable()

    val state: Observable<PremiumViewState> = stateSubject

    /**
     * A load that is still running is dropped for the new one. [force] skips cached data.
     */
    fun loadPremiums(force: Boolean) {
        disposables.clear()
        stateSubject.onNext(PremiumViewState.Loading)
        Single.zip(
            getTariffPremium.execute(force),
            profileSource.fetchProfile(force),
            BiFunction { premiums: List<TariffPremium>, profile: Profile ->
                PremiumViewState.PremiumLoaded(premiums.sortedByDescending(::holdsTariff), profile.isFreemium())
            }
        ).subscribe(
            { stateSubject.onNext(it) },
            { stateSubject.onNext(PremiumViewState.PremiumError(it)) }
        ).addTo(disposables)
    }

    private fun holdsTariff(tariffPremium: TariffPremium): Boolean =
        tariffPremium.premium.tariffs.any { it.id == tariffId }

    override fun onCleared() {
        disposables.clear()
    }
}
