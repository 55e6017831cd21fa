/*
 * Drives a reason picker by keeping all its state in one BehaviorSubject that starts at EMPTY.
 * Each handler reads the current value and publishes a copy, so fields it does not touch carry
 * over between steps. Subscriptions for loading and validation sit in a CompositeDisposable that
 * refresh clears. The view's state is saved and restored as a map of doctorType and the current
 * ReasonState. The final choice goes through a PublishSubject, so only subscribers present at
 * submit time receive it.
 */
package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.data.util.logging.requireValue
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.io.Serializable

// משתמש בוחר סיבה ממאגר הסיבות או מקליד טקסט חופשי.
class AppointmentReasonViewModel(
    private val profileId: String,
    var doctorType: String,
    private val freeTextUseCase: FreeTextValidator,
    private val getReasonsUseCase: GetReasonsUseCase
) : LegacyView {

    private val disposables = io.reactivex.disposables.CompositeDisposable()

    private var freeTextDisposable: Disposable? = null

    /**
     * Serializable because it is stored in the map returned by getState.
     */
    data class ReasonState(
        val state: State,
        val reason: Option? = null,
        val reasons: List<Option>? = null,
        val freeText: String? = null,
        val valid: Boolean = false
    ) : Serializable

    enum class State {
        EMPTY,
        LOADING,
        SUCCESS,
        ERROR
    }

    class ReasonResult(
        val reason: Option?,
        val freeText: String? = null
    )

    private val stateObservable = BehaviorSubject.createDefault(ReasonState(State.EMPTY))
    private val resultRelay = PublishSubject.create<ReasonResult>()

    fun getStateObservable(): BehaviorSubject<ReasonState> {
        return stateObservable
    }

    private fun setState(state: ReasonState) {
        stateObservable.onNext(state)
    }

    fun getResults(): PublishSubject<ReasonResult> {
        return this.resultRelay
    }

    override fun refresh() {
        // Disposes pending loads and validations, so their results never reach the state.
        disposables.clear()
    }

    override fun getState(): Any {
        return mapOf(
            doctorTypeKey to doctorType,
            stateKey to stateObservable.getValue()
        )
    }

    override fun setState(state: Any?) {
        // A null state leaves everything unchanged; otherwise the map must have the shape built by
        // getState.
        val stateMap = (state ?: return) as Map<String, Any>
        val reasonState = stateMap[stateKey] as ReasonState
        // The restored doctorType is what the next loadReasons call requests.
        this.doctorType = stateMap[doctorTypeKey] as String
        setState(reasonState)
    }

    fun loadReasons() {
        val reason = stateObservable.requireValue()
        // Copying keeps any earlier reasons and selection visible while loading.
        setState(reason.copy(state = State.LOADING))
        getReasonsUseCase
            .getReasons(profileId, doctorType)
            .subscribe(
                { this.onReasonsLoaded(it) },
                { this.onReasonsError(it) }
            )
            .addTo(disposables)
    }

    private fun onReasonsLoaded(list: List<Option>?) {
        val reason = stateObservable.requireValue()
        setState(reason.copy(state = State.SUCCESS, reasons = list))
    }

    private fun onReasonsError(error: Throwable) {
        // Only the state flag changes, so reasons from an earlier success stay in place.
        val reason = stateObservable.requireValue()
        setState(reason.copy(state = State.ERROR))
    }

    fun searchFreeText(newValue: String) {
        // Empty input is ignored, so freeText and valid keep their previous values.
        if (newValue.length == 0) {
            return
        }
        // A newer search replaces the pending one. A failed search keeps the last freeText and valid flag.
        freeTextDisposable?.let { disposables.remove(it) }
        freeTextDisposable = freeTextUseCase.validate(newValue)
            .subscribe(
                { it: FreeTextValidator.ValidationResult ->
                    this.onFreeTextResult(newValue, it)
                },
                { _: Throwable -> }
            )
        freeTextDisposable?.addTo(disposables)
    }

    private fun onFreeTextResult(value: String, result: FreeTextValidator.ValidationResult) {
        val state = stateObservable.requireValue()
        setState(state.copy(freeText = value, valid = result.isValid))
    }

    fun submitSelection() {
        // Emits whatever is selected, without checking valid.
        val reason = stateObservable.requireValue()

        resultRelay.onNext(ReasonResult(reason.reason, reason.freeText))
    }

    /**
     * Picking "other" gives freeText "" and valid false, so a free-text search must succeed first.
     * Any other option gives freeText null and valid true, and null gives valid false.
     */
    fun selectReason(option: Option?) {
        val state = stateObservable.requireValue()
        setState(
            state.copy(
                state = State.SUCCESS,
                reason = option,
                freeText = if ("other" == option?.identifier) "" else null,
                valid = option != null && "other" != option.identifier
            )
        )
    }

    companion object {
        const val stateKey = "state"
        const val doctorTypeKey = "doctor_type"
    }
}
