package de.quaneza.mobile.data.deductible

import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.ProfileRepository
import io.reactivex.Single

/**
 * Resolves the current profile's deductible. It takes the first emitted profile, skips profiles
 * that do not support deductibles and keeps only the first entry of the fetched list.
 */
class DeductibleLoader(
    private val deductibleInteractor: DeductibleInteractor,
    private val profileInteractor: ProfileRepository
) {

    private fun supportsDeductible(profile: Profile) = profile.isDeductibleSupported()

    fun observeDeductible(refresh: Boolean): Single<Deductible> {
        // take(1) stops after one profile. If that profile is unsupported, the filter leaves the
        // stream empty, so singleOrError fails with NoSuchElementException.
        return profileInteractor.getProfile()
            .take(1)
            .filter(::supportsDeductible)
            .flatMapSingle { profile ->
                deductibleInteractor
                    .getDeductible(
                        profileId = profile.id,
                        refresh = refresh
                    )
                    .flattenAsObservable { it }
                    .firstOrError()
            }
            .singleOrError()
    }
}
