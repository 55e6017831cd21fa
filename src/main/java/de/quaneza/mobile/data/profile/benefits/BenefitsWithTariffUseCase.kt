/*
 * Subscribes to the profile and benefit sources with Single.zip and pairs the profile's tariffs
 * with the categories in one Serializable value. The zipped Single fails if either source fails,
 * and it emits only after both have succeeded.
 */
package de.quaneza.mobile.data.profile.benefits

import de.quaneza.mobile.data.profile.InteractorProfileSource
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.ProfileTariff
import de.quaneza.mobile.data.tariff.BenefitCategory
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import java.io.Serializable

class BenefitsWithTariffUseCase(
  private val getProfileUseCase: InteractorProfileSource,
  private val getBenefitsUseCase: BenefitsFetcher
) {

  /**
   * forceRefresh reaches only the benefits fetch, and the profile is requested the same way on
   * every call.
   */
  fun execute(forceRefresh: Boolean): Single<BenefitsWithTariff> =
    Single.zip(
      getProfileUseCase.fetchProfile(),
      getBenefitsUseCase.fetchItems(forceRefresh),
      BiFunction { profile: Profile, benefitCategory: List<BenefitCategory> ->
        combine(profile, benefitCategory)
      })

  private fun combine(
    profile: Profile,
    benefitCategory: List<BenefitCategory>
  ): BenefitsWithTariff {
    return BenefitsWithTariff(
      profileTariff = profile.tariffs,
      benefits = benefitCategory
    )
  }

  class BenefitsWithTariff(
    private val profileTariff: List<ProfileTariff>,
    private val benefits: List<BenefitCategory>
  ) : Serializable {

    val tariffsList: List<ProfileTariff> get() = profileTariff
    val benefitsList: List<BenefitCategory> get() = benefits
  }
}
