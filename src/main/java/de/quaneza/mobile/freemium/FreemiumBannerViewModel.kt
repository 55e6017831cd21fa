/*
 * Turns the interactor's banner decision into a visibility stream, and runs logout, reporting its
 * completion on a separate transition stream. Checking pushes Show or Hide; dismissing marks the
 * banner shown and then hides it. Every failure is logged. All subscriptions share one
 * CompositeDisposable that refresh clears, which cancels calls still in flight.
 */
package de.quaneza.mobile.freemium

import de.quaneza.mobile.data.auth.LogoutAction
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.io.Serializable

class FreemiumBannerViewModel(
    private val useCase: FreemiumBannerInteractor,
    private val logoutUseCase: LogoutAction,
) : LegacyView {

    override fun getState(): Any? {
            return Unit
        }
    override fun setState(value: Any?) {

        }

    /**
     * Starts at Hide, so a late subscriber gets the last state at once and the banner stays hidden
     * until a check succeeds.
     */
    private val stateSubject = BehaviorSubject.createDefault<State>(State.Hide)
    val bannerState: Observable<State> = stateSubject
    /**
     * A publish subject, so a Logout emitted before anyone subscribes is lost.
     */
    private val transitionSubject = PublishSubject.create<Transition>()
    val transitions: Observable<Transition> = transitionSubject
    private val disposables = CompositeDisposable()

    override fun refresh() {

        // clear disposes pending subscriptions but leaves the container usable for later calls.
        disposables.clear()
    }


    fun checkBannerState() {
        useCase.shouldShowBanner().subscribe({ onShouldShowResult(it) }, { onShouldShowError(it) })
            .addTo(disposables)

    }

    private fun onShouldShowResult(shouldShow: Boolean) {
        if (shouldShow) {
            stateSubject.onNext(State.Show)
        } else {
            stateSubject.onNext(State.Hide)
        }
    }

    private fun onShouldShowError(e: Throwable) {
        DebugLog.logException(e)
        // An error hides the banner rather than keeping the previous state.
        stateSubject.onNext(State.Hide)
    }

    fun dismissBanner() {
        useCase.markBannerShown().subscribe({ onBannerMarkedShown() }, { DebugLog.logException(it) })
            .addTo(disposables)
    }

    private fun onBannerMarkedShown() {
        stateSubject.onNext(State.Hide)
    }

    fun logout() {
        logoutUseCase.execute().subscribe({ onLogoutComplete() }, { DebugLog.logException(it) })
            .addTo(disposables)
    }

    private fun onLogoutComplete() {
        transitionSubject.onNext(Transition.Logout)
    }

    sealed class State : Serializable {
        object Hide : State()
        object Show : State()
    }

    sealed class Transition : Serializable {
        object Logout : Transition()
    }

}
