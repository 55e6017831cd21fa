/*
 * Exposes the partner list screen state through a BehaviorSubject, filled from
 * PartnersStateInteractor. load subscribes to observePartners and emits LOADING when the
 * subscription starts. Each result maps to SUCCESS or DISABLED, and a failure maps to ERROR.
 * refresh only disposes the running subscription.
 */
package de.quaneza.mobile.data.healthx

import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logException
import de.quaneza.mobile.data.util.logging.requireValue
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.disposables.Disposable
import java.io.Serializable

internal class PartnersViewModel(private val useCase: PartnersStateInteractor) : LegacyView {

    /**
     * Starts INITIAL with no partners; each new observer gets the latest state at once.
     */
    private val stateSubject = BehaviorSubject.createDefault<PartnersState>(PartnersState(PartnersStatus.INITIAL, emptyList()))
    private var disposable: Disposable? = null

    /**
     * partners defaults to the current list, so LOADING and ERROR keep showing the partners
     * already loaded.
     */
    private fun emitState(status: PartnersStatus,
                          partners: List<HealthXPartner> = stateSubject.requireValue().partners) {
        stateSubject.onNext(PartnersState(status, partners))
    }

    private fun showLoading(d: Disposable) {
        emitState(PartnersStatus.LOADING)
    }

    /**
     * DISABLED in the result maps to DISABLED and any other state to SUCCESS; result.partners is
     * stored in both cases.
     */
    private fun onPartnersLoaded(result: PartnersStateInteractor.Result) {
        emitState(
                if (result.state == PartnersStateInteractor.State.DISABLED) { PartnersStatus.DISABLED } else { PartnersStatus.SUCCESS },
                result.partners
        )
    }

    private fun onPartnersError(e: Throwable) {
        logException(e)
        emitState(PartnersStatus.ERROR)
    }

    override fun refresh() {
        disposable?.dispose()
    }

    override fun getState(): Any? {
        return stateSubject.getValue()
    }

    override fun setState(state: Any?) {
        if (state !is PartnersState) return
        stateSubject.onNext(state)
    }

    fun observeState(): Observable<PartnersState> {
        return stateSubject
    }

    fun load() {
        // Disposing first means two load calls never both update the state.
        disposable?.dispose()
        disposable = useCase.observePartners()
                .doOnSubscribe { showLoading(it) }
                .subscribe({ onPartnersLoaded(it) }, { onPartnersError(it) })
    }

    internal class PartnersState(val state: PartnersStatus, val partners: List<HealthXPartner>) : Serializable

    internal enum class PartnersStatus {
        INITIAL,
        LOADING,
        SUCCESS,
        ERROR,
        DISABLED
    }
}
