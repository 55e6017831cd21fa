/*
 * Returns the HealthX partner list with an ENABLED state, or an empty DISABLED result when the
 * partners flag is off, without calling the repository.
 */
package de.quaneza.mobile.data.healthx

import de.quaneza.mobile.pin2.FeatureFlags
import io.reactivex.Single

internal class PartnersStateInteractor(
    private val propertyRegistry: FeatureFlags,
    private val interactor: HealthXRepository
) {
    fun observePartners(): Single<Result> =
        if (propertyRegistry.isHealthxPartnersDisabled) {
            Single.just(Result(State.DISABLED, emptyList()))
        } else {
            interactor.getPartnersData().map { Result(State.ENABLED, it) }
        }

    enum class State {
        ENABLED, DISABLED
    }

    class Result(val state: State, val partners: List<HealthXPartner>)
}
