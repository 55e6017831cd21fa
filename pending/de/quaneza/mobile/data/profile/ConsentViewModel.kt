package de.quaneza.mobile.data.profile

import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logException
import k.c.f1.e_2
import k.c.u0.c_2

class ConsentViewModel(
    private val consentLabel: String,
    private val changeConsentUseCase: ConsentChangeUseCase
) : LegacyView {

    private val stateSubject = e_2.q8<ConsentState>()
    private var disposable: c_2? = null

    fun getState(): e_2<ConsentState> = stateSubject

    override fun refresh() {
        disposable?.j()
    }

    override fun onDestroyed(value: Any?) {}

    /**
     * Cancels the previous change first, so a quick toggle doesn't publish results for an older
     * value.
     */
    fun changeConsent(newValue: Boolean) {
        disposable?.j()
        disposable = changeConsentUseCase
            .changeConsent(consentLabel, newValue)
            .X { stateSubject.o(ConsentState.LoadingState) }
            .s1({ stateSubject.o(ConsentState.ConsentResult(it)) }, {
                logException(it)
                stateSubject.o(ConsentState.ErrorState)
            }, { stateSubject.o(ConsentState.CompletedState) })
    }

    sealed class ConsentState {
        object LoadingState : ConsentState()
        class ConsentResult(val isConsented: Boolean) : ConsentState()
        object CompletedState : ConsentState()
        object ErrorState : ConsentState()
    }
}
