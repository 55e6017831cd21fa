package de.quaneza.mobile.presentation.premium

import de.quaneza.mobile.data.tariff.TariffPremium
import de.quaneza.mobile.data.tariff.TariffPremiumRepository
import io.reactivex.Single

/**
 * The premiums of the selected profile's tariffs, one per insured person.
 */
class GetTariffPremiumUseCase(private val repository: TariffPremiumRepository) {

    /**
     * [force] skips the cached premiums.
     */
    fun execute(force: Boolean): Single<List<TariffPremium>> =
        repository.fetchTariffPremium(force).take(1).singleOrError()
}
