/*
 * Keeps tariff-list screen state in a BehaviorSubject that replays the latest value to each
 * subscriber of getStateStream, starting at INITIAL. loadTariffs posts LOADING on subscribe and
 * then SUCCESS or ERROR, while getState and setState save and restore the current value.
 */
package de.quaneza.mobile.data.tariff

import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import java.io.Serializable

class TariffListViewModel(
    private val tariffInteractor: TariffRepository
) : LegacyView {

    enum class State {
        INITIAL,
        LOADING,
        SUCCESS,
        ERROR
    }

    /**
     * tariffs stays null until a load succeeds, unless a restored state carried a list.
     */
    class TariffListState(val state: State, val tariffs: List<TariffClass>? = null) : Serializable

    private val disposables = CompositeDisposable()
    private val stateSubject: BehaviorSubject<TariffListState> =
        BehaviorSubject.createDefault(TariffListState(State.INITIAL))

    /**
     * Cancels pending loads without starting a new one, so a cancelled load leaves the state at
     * LOADING.
     */
    override fun refresh() {
        disposables.clear()
    }

    override fun getState(): Any? =
        stateSubject.value
        /**
         * A non-null argument must be a TariffListState, such as one returned by getState; null
         * leaves the state unchanged.
         */
        override fun setState(state: Any?) {
            if (state != null) {
                stateSubject.onNext(state as TariffListState)
            }
        }

    private fun postState(state: State, tariffs: List<TariffClass>?) {
        stateSubject.onNext(TariffListState(state, tariffs))
    }

    fun getStateStream(): Observable<TariffListState> {
        return stateSubject
    }

    /**
     * Each call adds another subscription. For example, after SUCCESS with list L, a reload posts
     * LOADING with L and then SUCCESS with the new list.
     */
    fun loadTariffs() {
        tariffInteractor
            .getTariffs()
            .doOnSubscribe { onLoadStart() }
            .subscribe({ onLoadSuccess(it) }, { onLoadError(it) })
            .addTo(disposables)
    }

    // Loading and error states keep the last known tariffs.
    private fun onLoadStart() {
        postState(State.LOADING, stateSubject.value?.tariffs)
    }

    private fun onLoadSuccess(tariffs: List<TariffClass>) {
        postState(State.SUCCESS, tariffs)
    }

    private fun onLoadError(throwable: Throwable) {
        DebugLog.logException(throwable)
        postState(State.ERROR, stateSubject.value?.tariffs)
    }
}
