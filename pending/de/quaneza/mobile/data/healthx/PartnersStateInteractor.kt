package de.quaneza.mobile.data.healthx

import de.quaneza.mobile.pin2.FeatureFlags
import k.c.k0

class PartnersStateInteractor(
    private val propertyRegistry: FeatureFlags,
    private val interactor: HealthXRepository
) {
    /**
     * The flag is read at call time; when disabled, the repository is never queried and the
     * partner list is empty.
     */
    fun observePartners(): k0<Result> =
        if (propertyRegistry.isHealthxPartnersDisabled) {
            k0.s0(Result(State.DISABLED, emptyList()))
        } else {
            interactor.partners.u0 { Result(State.ENABLED, it) }
        }

    enum class State {
        ENABLED, DISABLED
    }

    class Result(val state: State, val partners: List<HealthXPartner>)
}
