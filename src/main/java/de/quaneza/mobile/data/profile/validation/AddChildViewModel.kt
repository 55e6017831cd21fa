/*
 * Holds the state of a form for adding a child and turns user input into new states and one-off
 * navigation events. The form state lives in a BehaviorSubject, so a new subscriber gets the
 * latest state at once. Navigation goes through a PublishSubject, which does not replay events.
 * Each setter cancels its earlier validation subscription and starts a new one, and results flow
 * into emitState. emitState copies every field it is not given from the current state and derives
 * the confirm button. submit reads the finished state, calls the add-child use case and reports
 * the outcome as a transition or a button error.
 */
package de.quaneza.mobile.data.profile.validation

import de.quaneza.mobile.data.common.UriProvider
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.io.Serializable
import java.util.Calendar
import java.util.Date

class AddChildViewModel(
    private val nameValidUseCase: NameValidator,
    private val dateValidationUseCase: NewbornDateValidator,
    private val addChildUseCase: AddChildUseCase,
    private val getAttachedDocumentsUseCase: ProfileItemsSource,
    private val uheftCheckUseCase: NonDentalProfileUseCase,
) : LegacyView {

    // subscriptions to data layer
    private var nameValidationSubscription: Disposable? = null
    private var surnameValidationSubscription: Disposable? = null
    private var dateValidationSubscription: Disposable? = null
    private var addChildSubscription: Disposable? = null
    private var documentsSubscription: Disposable? = null
    private var uheftSubscription: Disposable? = null

    // subjects
    private val stateRelay: BehaviorSubject<AddChildState> =
        BehaviorSubject.createDefault(AddChildState.InitialAddChildState(CertificateState.CertificateNotSet))
    /**
     * A PublishSubject does not replay, so a transition emitted while no view is subscribed is
     * lost.
     */
    private val transitionRelay: PublishSubject<AddChildTransition> = PublishSubject.create()

    override fun getState(): AddChildState? =
        stateRelay.value

    /**
     * The unchecked cast throws if the argument is null or is not an AddChildState.
     */
    override fun setState(state: Any?) {
        stateRelay.onNext(state as AddChildState)
    }

    val stateStream: Observable<AddChildState> = stateRelay
    val transitionStream: Observable<AddChildTransition> = transitionRelay

    /**
     * Only proceedAfterSubmit sets this, and nothing resets it, so after the first call both
     * certificate "next" actions go straight to the success transition.
     */
    private var submitRequested = false

    override fun refresh() {
        // This only cancels pending work. The current state stays as it is, except that a Loading
        // button is derived from the fields again.
        nameValidationSubscription?.dispose()
        surnameValidationSubscription?.dispose()
        dateValidationSubscription?.dispose()
        addChildSubscription?.dispose()
        // While the state is Loading, resolveConfirmButtonState keeps returning Loading. So it is
        // first replaced with Disabled, and then emitState() derives the button from the fields.
        // For example, valid names and two set dates end as Enabled.
        if (stateRelay.value?.confirmButton is ConfirmButtonState.ConfirmButtonLoading) {
            emitState(confirmButton = ConfirmButtonState.ConfirmButtonDisabled)
            emitState()
        }
        documentsSubscription?.dispose()
        uheftSubscription?.dispose()
    }

    /**
     * The check matters only while the form is untouched. Once any emitState has produced an
     * UpdatedAddChildState, a false result changes nothing; errors are only logged.
     */
    fun subscribeUheftCheck() {
        uheftSubscription?.dispose()
        uheftSubscription = uheftCheckUseCase.isNotDentalOnly.subscribe({
            if (!it && stateRelay.value is AddChildState.InitialAddChildState) {
                // The rejected state goes into the examination-certificate slot, because that is
                // the only slot InitialAddChildState takes from its argument.
                stateRelay.onNext(AddChildState.InitialAddChildState(CertificateState.CertificateRejected))
            }
        }, { DebugLog.logException(it) })
    }

    /**
     * This shares documentsSubscription with loadDocuments, so calling either one cancels a load
     * still pending from the other. Here the result fills the birth-certificate slot.
     */
    fun reloadDocuments() {
        documentsSubscription?.dispose()
        documentsSubscription = getAttachedDocumentsUseCase
            .loadItems()
            .subscribe({ uris ->
                if (uris.isNotEmpty()) {
                    emitState(
                        birthCertificates = CertificateState.CertificateList(uris)
                    )
                }
            }, { DebugLog.logException(it) })
    }

    /**
     * Same source as reloadDocuments, but the items fill the examination-certificate slot.
     */
    fun loadDocuments() {
        documentsSubscription?.dispose()
        documentsSubscription = getAttachedDocumentsUseCase
            .loadItems()
            .subscribe({ uris ->
                if (uris.isNotEmpty()) {
                    emitState(
                        examinationCertificates = CertificateState.CertificateList(uris)
                    )
                }
            }, { DebugLog.logException(it) })
    }

    fun setName(newName: String) {
        // Disposing first keeps a slow result for older text from overwriting the state for newer
        // text.
        nameValidationSubscription?.dispose()
        nameValidationSubscription = nameValidUseCase
            .validateName(newName)
            .subscribe { isValidated ->
                if (isValidated) {
                    // Valid and invalid results both keep the typed text, so the field never loses
                    // input; only the Valid variant counts towards enabling the button.
                    emitState(name = TextFieldState.TextFieldValid(newName))
                } else {
                    emitState(name = TextFieldState.TextFieldInvalid(newName))
                }
            }
    }

    /**
     * This uses the same validator as setName but its own subscription, so name and surname checks
     * do not cancel each other.
     */
    fun setSurname(newSurname: String) {
        surnameValidationSubscription?.dispose()
        surnameValidationSubscription = nameValidUseCase
            .validateName(newSurname)
            .subscribe { isValidated ->
                if (isValidated) {
                    emitState(surname = TextFieldState.TextFieldValid(newSurname))
                } else {
                    emitState(surname = TextFieldState.TextFieldInvalid(newSurname))
                }
            }
    }

    fun setBirthDate(date: Date) {
        // This shares dateValidationSubscription with setStartDate, so a newer change to either
        // date cancels a pending validation of the other.
        dateValidationSubscription?.dispose()
        val dateValue = (stateRelay.value!!.startDate as? DateFieldState.DateFieldSet)?.date
        dateValidationSubscription =
            dateValidationUseCase
                .validateDate(date, dateValue)
                .subscribe {
                    // The birth date is stored as given. The start date is replaced by the
                    // validator's suggestedDate, even if the user had already chosen one.
                    emitState(
                        birthDate = DateFieldState.DateFieldSet(date),
                        startDate = DateFieldState.DateFieldSet(it.suggestedDate)
                    )
                }
    }

    fun setStartDate(date: Date) {
        dateValidationSubscription?.dispose()
        // The birth date is null here while still unset; the validator receives that null.
        val dateValue = (stateRelay.value!!.birthDate as? DateFieldState.DateFieldSet)?.date

        dateValidationSubscription =
            dateValidationUseCase
                .validateDate(dateValue, date)
                .subscribe {
                    // The stored start date is the suggested one, which need not equal the date
                    // that was picked.
                    emitState(startDate = DateFieldState.DateFieldSet(it.suggestedDate))
                }
    }

    fun openDatePicker() {
        val birthDate = stateRelay.value!!.birthDate
        // An unset birth date opens the picker at the current time.
        val currentDate = when (birthDate) {
            is DateFieldState.DateFieldSet -> birthDate.date
            DateFieldState.DateFieldUnset -> Calendar.getInstance().time
        }
        transitionRelay.onNext(AddChildTransition.ShowDatePicker(currentDate))
    }

    fun onBackPressed() {
        // Any UpdatedAddChildState, even one made by refresh or by a single keystroke, asks for
        // exit confirmation.
        if (stateRelay.value !is AddChildState.InitialAddChildState) {
            transitionRelay.onNext(AddChildTransition.ShowExitConfirmation)
        } else {
            transitionRelay.onNext(AddChildTransition.NavigateBack)
        }
    }

    /**
     * The slot is cleared first, and then the list it held before is sent on. Nothing is sent if
     * the slot held no list.
     */
    fun removeBirthdayCertificate() {
        val attachBirthdayCertificates = stateRelay.value?.birthCertificates

        emitState(
            birthCertificates = CertificateState.CertificateNotSet
        )

        if (attachBirthdayCertificates is CertificateState.CertificateList) {
            transitionRelay.onNext(AddChildTransition.ShowBirthCertificates(attachBirthdayCertificates.uris))
        }
    }

    fun attachBirthdayCertificates(uris: List<UriProvider>) {
        emitState(
            birthCertificates = CertificateState.CertificateList(uris)
        )
    }

    fun onBirthCertificateNext() {
        if (submitRequested) {
            proceedAfterSubmit()
        } else {
            transitionRelay.onNext(AddChildTransition.ShowBirthCertificateDialog)
        }
    }

    fun removeExaminationCertificate() {
        val attachExaminationCertificates = stateRelay.value?.examinationCertificates
        emitState(
            examinationCertificates = CertificateState.CertificateNotSet
        )

        if (attachExaminationCertificates is CertificateState.CertificateList) {
            transitionRelay.onNext(
                AddChildTransition.ShowExaminationCertificates(
                    attachExaminationCertificates.uris
                )
            )
        }
    }

    fun attachExaminationCertificates(uris: List<UriProvider>) {
        emitState(
            examinationCertificates = CertificateState.CertificateList(uris)
        )
    }

    fun onExaminationCertificateNext() {
        if (submitRequested) {
            proceedAfterSubmit()
        } else {
            transitionRelay.onNext(AddChildTransition.ShowExaminationCertificateDialog)
        }
    }

    /**
     * Preconditions: both names must carry text, or the non-null assertion throws. Both dates must
     * be DateFieldSet, or the casts throw. Certificate slots that are not a list, such as NotSet
     * or Rejected, are passed as null.
     */
    fun submit(isNewborn: Boolean) {
        addChildSubscription?.dispose()

        val currentState = stateRelay.value!!
        val name = currentState.name.value!!
        val surname = currentState.surname.value!!
        val attachBirthdayCertificates = currentState.birthCertificates
        val attachExaminationCertificate = currentState.examinationCertificates
        val birthDate = (currentState.birthDate as DateFieldState.DateFieldSet).date
        val startDate = (currentState.startDate as DateFieldState.DateFieldSet).date

        addChildSubscription = addChildUseCase.addChild(
            isNewborn, name, surname, birthDate, startDate,
            (attachBirthdayCertificates as? CertificateState.CertificateList)?.uris,
            (attachExaminationCertificate as? CertificateState.CertificateList)?.uris
        )
            .doOnSubscribe {
                // Loading is set when the request is subscribed, so the button shows Loading
                // before any result arrives.
                emitState(confirmButton = ConfirmButtonState.ConfirmButtonLoading)
            }
            .subscribe({
                // On success the button is left as Loading; the boolean result only picks which
                // form comes next.
                if (it) {
                    transitionRelay.onNext(AddChildTransition.ShowNewbornForm)
                } else {
                    transitionRelay.onNext(AddChildTransition.ShowNonNewbornForm)
                }
            }, {
                // Once the state holds Error, the next emitState without a button argument derives
                // Enabled or Disabled again.
                emitState(confirmButton = ConfirmButtonState.ConfirmButtonError(it))
            })
    }

    fun proceedAfterSubmit() {
        submitRequested = true
        transitionRelay.onNext(AddChildTransition.ShowSubmitSuccess)
    }

    /**
     * Loading wins over the field checks. Otherwise Enabled needs both text fields Valid and both
     * dates set. For example, a valid name with an invalid surname gives Disabled.
     */
    private fun resolveConfirmButtonState(
        name: TextFieldState,
        surname: TextFieldState,
        birthDate: DateFieldState,
        startDate: DateFieldState
    ) =
        when {
            stateRelay.value!!.confirmButton is ConfirmButtonState.ConfirmButtonLoading ->
                ConfirmButtonState.ConfirmButtonLoading
            name is TextFieldState.TextFieldValid
                && surname is TextFieldState.TextFieldValid
                && birthDate !is DateFieldState.DateFieldUnset
                && startDate !is DateFieldState.DateFieldUnset -> ConfirmButtonState.ConfirmButtonEnabled
            else -> ConfirmButtonState.ConfirmButtonDisabled
        }

    /**
     * Defaults are read from the current state at call time, so a call with no arguments re-emits
     * the same fields with a freshly derived button. The result is always an UpdatedAddChildState.
     */
    private fun emitState(
        name: TextFieldState = stateRelay.value!!.name,
        surname: TextFieldState = stateRelay.value!!.surname,
        birthDate: DateFieldState = stateRelay.value!!.birthDate,
        startDate: DateFieldState = stateRelay.value!!.startDate,
        birthCertificates: CertificateState = stateRelay.value!!.birthCertificates,
        examinationCertificates: CertificateState = stateRelay.value!!.examinationCertificates,
        confirmButton: ConfirmButtonState? = null
    ) {
        stateRelay.onNext(
            AddChildState.UpdatedAddChildState(
                name,
                surname,
                birthDate,
                startDate,
                birthCertificates,
                examinationCertificates,
                confirmButton ?: resolveConfirmButtonState(
                    name,
                    surname,
                    birthDate,
                    startDate
                )
            )
        )
    }

    /**
     * All states are Serializable, so every field type they hold is Serializable too.
     */
    sealed class AddChildState(
        val name: TextFieldState,
        val surname: TextFieldState,
        val birthDate: DateFieldState,
        val startDate: DateFieldState,
        val birthCertificates: CertificateState,
        val examinationCertificates: CertificateState,
        val confirmButton: ConfirmButtonState
    ): Serializable {
        /**
         * The initial state has empty fields and a disabled button. Only the
         * examination-certificate slot comes from the argument.
         */
        class InitialAddChildState(uheftState: CertificateState) : AddChildState(
            TextFieldState.TextFieldUnset,
            TextFieldState.TextFieldUnset,
            DateFieldState.DateFieldUnset,
            DateFieldState.DateFieldUnset,
            CertificateState.CertificateNotSet,
            uheftState,
            ConfirmButtonState.ConfirmButtonDisabled
        )

        class UpdatedAddChildState(newNameState: TextFieldState, newSurnameState: TextFieldState,
                                   newBirthDateState: DateFieldState, newStartDateState: DateFieldState,
                                   newAttachBirthdayCertificateState: CertificateState,
                                   newAttachExaminationCertificateState: CertificateState,
                                   newConfirmButtonState: ConfirmButtonState): AddChildState(
            newNameState, newSurnameState, newBirthDateState, newStartDateState,
            newAttachBirthdayCertificateState, newAttachExaminationCertificateState,
            newConfirmButtonState
        )
    }

    /**
     * Only TextFieldUnset carries null; the setters always pass the typed string.
     */
    sealed class TextFieldState(val value: String?): Serializable {
        object TextFieldUnset : TextFieldState(null)
        class TextFieldValid(value: String?) : TextFieldState(value)
        class TextFieldInvalid(value: String?) : TextFieldState(value)
    }

    sealed class DateFieldState: Serializable {
        class DateFieldSet(val date: Date) : DateFieldState()
        object DateFieldUnset : DateFieldState()
    }

    /**
     * CertificateRejected is produced only by subscribeUheftCheck. submit treats it like NotSet
     * and sends null.
     */
    sealed class CertificateState: Serializable {
        object CertificateNotSet : CertificateState()
        object CertificateRejected : CertificateState()
        class CertificateList(val uris: List<UriProvider>) : CertificateState()
    }

    sealed class ConfirmButtonState: Serializable {
        object ConfirmButtonDisabled : ConfirmButtonState()
        object ConfirmButtonEnabled : ConfirmButtonState()
        object ConfirmButtonLoading: ConfirmButtonState()
        /**
         * This holds the failure from submit so the view can show it.
         */
        class ConfirmButtonError(val throwable: Throwable) : ConfirmButtonState()
    }

    /**
     * Transitions are one-off events and are not part of the Serializable state.
     */
    sealed class AddChildTransition {
        object ShowBirthCertificateDialog : AddChildTransition()
        object ShowExaminationCertificateDialog : AddChildTransition()
        class ShowBirthCertificates(val uris: List<UriProvider>) : AddChildTransition()
        class ShowExaminationCertificates(val uris: List<UriProvider>) : AddChildTransition()
        object ShowNewbornForm : AddChildTransition()
        object ShowNonNewbornForm: AddChildTransition()
        object ShowSubmitSuccess: AddChildTransition()
        /**
         * The date is declared nullable, but openDatePicker always passes a date.
         */
        class ShowDatePicker(val date: Date?) : AddChildTransition()
        object ShowExitConfirmation : AddChildTransition()
        object NavigateBack : AddChildTransition()
    }
}
