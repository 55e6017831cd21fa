/*
 * Drives one consent toggle and reports its progress as states on a subject. Each changeConsent
 * call cancels the previous request and emits LoadingState on subscribe. It then emits
 * ConsentResult when an update was sent, CompletedState when none was needed, or ErrorState after
 * logging a failure.
 */
package de.quaneza.mobile.data.profile

import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logException
import io.reactivex.subjects.PublishSubject
import io.reactivex.disposables.Disposable

class ConsentViewModel(
    private val consentLabel: String,
    private val changeConsentUseCase: ConsentChangeUseCase
) : LegacyView {

    /**
     * A PublishSubject does not replay, so the view must subscribe before calling changeConsent or
     * it misses LoadingState.
     */
    private val stateSubject = PublishSubject.create<ConsentState>()
    private var disposable: Disposable? = null

    override fun getState(): PublishSubject<ConsentState> = stateSubject

    /**
     * Only cancels the running request and reloads nothing.
     */
    override fun refresh() {
        disposable?.dispose()
    }

    override fun setState(value: Any?) {}

    fun changeConsent(newValue: Boolean) {
        disposable?.dispose()
        disposable = changeConsentUseCase
            .changeConsent(consentLabel, newValue)
            .doOnSubscribe { stateSubject.onNext(ConsentState.LoadingState) }
            .subscribe({ stateSubject.onNext(ConsentState.ConsentResult(it)) }, {
                logException(it)
                stateSubject.onNext(ConsentState.ErrorState)
            }, { stateSubject.onNext(ConsentState.CompletedState) })
    }

    sealed class ConsentState {
        object LoadingState : ConsentState()
        class ConsentResult(val isConsented: Boolean) : ConsentState()
        object CompletedState : ConsentState()
        object ErrorState : ConsentState()
    }
}
