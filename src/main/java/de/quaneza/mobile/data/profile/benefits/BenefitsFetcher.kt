/*
 * Adapts the tariff repository to ItemSource so benefit categories can feed the search, passing
 * forceRefresh straight through to getBenefits.
 */
package de.quaneza.mobile.data.profile.benefits

import de.quaneza.mobile.data.tariff.BenefitCategory
import de.quaneza.mobile.data.tariff.TariffRepository
import de.quaneza.mobile.search.ItemSource
import io.reactivex.Single

class BenefitsFetcher(
  private val tariffInteractor: TariffRepository
) : ItemSource<BenefitCategory> {

  override fun fetchItems(forceRefresh: Boolean): Single<List<BenefitCategory>> =
    tariffInteractor.getBenefits(forceRefresh)
}
