/*
 * Drives a free-text input through RxJava subjects: a BehaviorSubject holds the current
 * FreeTextState and a PublishSubject emits submitted text. checkCanShowFreeText asks
 * OtherSpecialtyChecker whether the field applies, then loads the provider's text, validates it
 * and publishes it as visible. onFreeTextChanged revalidates the user's edits, and submitFreeText
 * emits whatever text the state holds. All subscriptions go into one CompositeDisposable that
 * refresh clears, and getState and setState save and restore the state.
 */
package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.data.util.logging.requireValue
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.io.Serializable

/**
 * Holds the state of the free text input and emits the entered free text.
 */
class FreeTextViewModel(
    private val getFreeText: DoctorFreeTextProvider,
    private val canShowFreeText: OtherSpecialtyChecker,
    private val isValidText: FreeTextValidator,
    private val dataProvider: BookingStateRegistry.AppointmentDataProvider,
) : LegacyView {

    // State classes
    class FreeTextState(
        val status: FreeTextStatus,
        val freeText: String = "",
        val isVisible: Boolean = false,
        val isEditable: Boolean = true,
    ) : Serializable
    
    class FreeTextResult(
        val freeText: String,
    )
    
    enum class FreeTextStatus {
        INITIAL,
        LOADING,
        SUCCESS
    }

    // State management
    private val stateRelay = BehaviorSubject.createDefault(FreeTextState(FreeTextStatus.INITIAL))
    /**
     * There is no replay, so only observers subscribed at submit time receive a result.
     */
    private val resultRelay = PublishSubject.create<FreeTextResult>()
    private var disposables = CompositeDisposable()

    val stateObservable: BehaviorSubject<FreeTextState> get() = stateRelay
    val resultObservable: PublishSubject<FreeTextResult> get() = resultRelay
    /**
     * Always true while the field is hidden. While it is visible, it mirrors isEditable, which the
     * update paths set to the validation result.
     */
    val isEditable get() = stateRelay.requireValue().isVisible == false || stateRelay.requireValue().isEditable

    override fun getState(): Any = stateRelay.requireValue()
    override fun setState(newState: Any?) {
        // A null state is ignored, and a non-null value that is not a FreeTextState throws
        // ClassCastException.
        if (newState == null) return
            stateRelay.onNext(newState as FreeTextState)
    }

    override fun refresh() {
        // clear disposes the current subscriptions but keeps the container usable, so later calls
        // can still add to it.
        disposables.clear()
    }

    /**
     * Unspecified fields default to the current state's values, so each call changes only the
     * fields passed in.
     */
    private fun updateState(
        status: FreeTextStatus,
        freeText: String = stateRelay.requireValue().freeText,
        isVisible: Boolean = stateRelay.requireValue().isVisible,
        isEditable: Boolean = stateRelay.requireValue().isEditable,
    ) {
        stateRelay.onNext(FreeTextState(status, freeText, isVisible, isEditable))
    }

    /**
     * Loads and validates the free text if it can be shown; otherwise hides it.
     */
    fun checkCanShowFreeText() {
        canShowFreeText
            .observeOtherSpecialty()
            .doOnSubscribe { updateState(FreeTextStatus.LOADING) }
            .filter { canShow ->
                if (!canShow) {
                    // When the checker says false, the state becomes SUCCESS and hidden, and the
                    // filter stops the chain, so no text is loaded.
                    updateState(FreeTextStatus.SUCCESS, isVisible = false)
                }
                canShow
            }
            .flatMap {
                // The loaded text is validated, and isEditable receives the result, so a
                // one-character text is shown but marked as not editable.
                getFreeText.freeTextType.toMaybe()
            }
            .flatMap { isValidText.validate(it).toMaybe() }
            .subscribe(
                { result ->
                    updateState(
                        FreeTextStatus.SUCCESS,
                        result.value,
                        true,
                        result.isValid,
                    )
                },
                { DebugLog.logException(it) },
            )
            .addTo(disposables)
    }

    fun onFreeTextChanged(freeText: String) {
        val previousSpecialty = dataProvider.getAppointmentData().doctor
        // Only acts when the current doctor's typeIdentifier is exactly "other". The state stores
        // the raw input rather than the normalized value.
        if (previousSpecialty?.typeIdentifier != "other") return
        isValidText.validate(freeText)
            .subscribe { result ->
                updateState(
                    FreeTextStatus.SUCCESS,
                    freeText,
                    true,
                    result.isValid,
                )
            }
            .addTo(disposables)
    }

    fun submitFreeText() {
        // The stored text is emitted as it stands, without checking its validity.
        val freeText = stateRelay.requireValue().freeText
        resultRelay.onNext(FreeTextResult(freeText))
    }
}
