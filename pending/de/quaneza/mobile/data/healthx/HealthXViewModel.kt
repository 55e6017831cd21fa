package de.quaneza.mobile.data.healthx

import de.quaneza.mobile.data.profile.ProfileRepository
import de.quaneza.mobile.data.profile.ProfileValueCallback
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import k.c.b0
import k.c.k0
import k.c.f1.b_2
import k.c.f1.e_2
import k.c.u0.c_2

class HealthXViewModel constructor(
    private val interactor: ProfileRepository,
    private val useCase: HealthXScreenResolver,
    private val changeActiveProfileUseCase: ProfileValueCallback
) : LegacyView {
    private val loadStateSubject = b_2.r8(LoadState.INITIAL)
    private val transitionStateSubject = e_2.q8<TransitionState>()

    private var disposable: c_2? = null

    val loadState: b0<LoadState>
        get() = loadStateSubject

    val transitionState: b0<TransitionState>
        get() = transitionStateSubject

    override fun refresh() {
        // Only disposes the current subscription; a new load must be started separately.
        disposable?.j()
    }

    override fun getState(): Any? = loadStateSubject.s8()

    /**
     * Values that are not a LoadState are ignored.
     */
    override fun setState(state: Any?) {
        (state as? LoadState)?.let { loadStateSubject.o(it) }
    }

    fun load(forceRefresh: Boolean) {
        loadStateSubject.o(LoadState.LOADING)
        disposable = interactor.observeProfiles(forceRefresh)
            .c6(1)
            .F2 { primaryProfile ->
                when (primaryProfile.isPrimary) {
                    true -> k0.s0(primaryProfile)
                    // A non-primary profile is switched to the primary one and reloaded
                    false -> {
                        // The active profile is changed to the primary id before the profiles are
                        // observed again in the same step.
                        interactor.getPrimaryProfileId2().c0 {
                            changeActiveProfileUseCase.onValueChanged(it)
                            interactor.observeProfiles(forceRefresh).c6(1).n5()
                        }
                    }
                }
            }
            .H5({
                // SUCCESS is set before any transition. NOT_SUPPORTED emits no transition, so the
                // load state ends at SUCCESS with nothing to navigate to.
                loadStateSubject.o(LoadState.SUCCESS)
                when (useCase.resolveScreen(it)) {
                    HealthXScreenResolver.Screen.NOT_MEMBER_INFO -> {
                        transitionStateSubject.o(TransitionState.NOT_MEMBER_INFO)
                    }
                    HealthXScreenResolver.Screen.MEMBER_INFO -> {
                        transitionStateSubject.o(TransitionState.MEMBER_INFO)
                    }
                    HealthXScreenResolver.Screen.WEB_VIEW -> {
                        transitionStateSubject.o(TransitionState.WEB_VIEW)
                    }
                    HealthXScreenResolver.Screen.NOT_SUPPORTED -> {}
                }
            }, {
                // Errors reach the view only through the ERROR load state; no transition is
                // emitted.
                DebugLog.logException(it)
                loadStateSubject.o(LoadState.ERROR)
            })
    }

    enum class LoadState {
        INITIAL, LOADING, SUCCESS, ERROR
    }

    enum class TransitionState {
        NOT_MEMBER_INFO, MEMBER_INFO, WEB_VIEW
    }

}
