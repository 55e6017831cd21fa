/*
 * State holds the text, whether it may go on, and the limit. updateInfo revalidates the length
 * through AppointmentInteractor before publishing, and submit emits the latest stored text.
 * refresh drops pending validations, and getState and setState move ExtraInfoState in and out of
 * saved state.
 */
package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.io.Serializable

/**
 * Allows to input an additional info for appointment.
 * Emits the entered extra info as [ExtraInfoResult] on submit.
 * */
class ExtraInfoViewModel(private val appointmentInteractor: AppointmentInteractor) : LegacyView {
    private val state: BehaviorSubject<ExtraInfoState> = BehaviorSubject.createDefault(ExtraInfoState("", CAN_NEXT_BY_DEFAULT, MAX_SYMBOLS))
    private val result: PublishSubject<ExtraInfoResult> = PublishSubject.create()
    private val disposables = CompositeDisposable()

    override fun refresh() {
        disposables.clear()
    }

    override fun setState(savedState: Any?) {
        // Throws unless given an ExtraInfoState, and a null argument also fails the cast.
        state.onNext(savedState as ExtraInfoState)
    }

    override fun getState(): Any? {
        return state.value
    }

    fun observeState(): BehaviorSubject<ExtraInfoState> {
        return state
    }

    fun observeResult(): PublishSubject<ExtraInfoResult> {
        return result
    }

    fun updateInfo(newInfo: String) {
        val current = state.value
        // Unchanged text skips validation, so repeated identical input does not re-emit state.
        if (current?.info == newInfo)
            return
        // State changes only when validation emits, so until then submit still sends the previous
        // text.
        appointmentInteractor.validateLength(newInfo, MAX_SYMBOLS).subscribe { isValid ->
            state.onNext(ExtraInfoState(newInfo, isValid, MAX_SYMBOLS))
        }.addTo(disposables)

    }

    fun submit() {
        // Returns silently if no state exists yet.
        val current = state.value ?: return

        result.onNext(ExtraInfoResult(current.info))
    }

    class ExtraInfoState(val info: String, val canNext: Boolean, val maxValue: Int) : Serializable

    class ExtraInfoResult(val extraInfo: String)
}

/**
 * The same limit goes to validation and is reported in every state.
 */
private const val MAX_SYMBOLS = 500

private const val CAN_NEXT_BY_DEFAULT = true
