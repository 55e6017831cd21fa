/*
 * Holds the form state for entering a specific doctor (name, phone, city, zip), revalidating after
 * every edit and publishing the data on submit. Each update method reads the current values from
 * stateSubject, replaces one of them and passes all four to validate. When the validator succeeds,
 * it publishes VALIDATED with the validator's returned values; when it fails, it publishes INITIAL
 * with the raw input. loadSpecialists prefills the city from the profile's primary address, and
 * submit emits on inputSubject only from VALIDATED. Subscriptions collect in disposables, which
 * refresh clears, and getState/setState save and restore the Serializable view data.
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

class AppointmentSpecificDoctorDataViewModel(
    private val profileId: String,
    private val interactor: AppointmentInteractor,
    private val specificUseCase: AppointmentRequestValidator
) : LegacyView {
    enum class State {
        INITIAL,
        VALIDATED
    }

    /**
     * Starts as INITIAL with empty fields, so requireValue and the `?: return` guards find a value
     * unless one is explicitly replaced.
     */
    val stateSubject: BehaviorSubject<SpecialistInputViewData> = BehaviorSubject.createDefault(
        SpecialistInputViewData(State.INITIAL))
    /**
     * Receives one item per successful submit call; nothing is emitted while the form is
     * unvalidated.
     */
    val inputSubject = PublishSubject.create<SpecialistInputData>()
    val disposables = CompositeDisposable()

    val isValidated: Boolean
        get() = stateSubject.requireValue().state == State.VALIDATED

    fun loadSpecialists() {
        val data = stateSubject.value
        // The address lookup runs only from INITIAL, so a VALIDATED state, for example one
        // restored through setState, is not overwritten.
        if (data?.state != State.INITIAL) {
            return
        }

        interactor.getPrimaryAddress(profileId).subscribe({ result -> onSpecialistLoaded(result) }, { throwable -> onSpecialistLoadError(throwable) }).addTo(disposables)
    }

    private fun onSpecialistLoaded(cityZip: AppointmentInteractor.CityZip) {
        // The primary address supplies only the city; zip is passed as "", replacing whatever zip
        // the state held.
        searchByCity("", cityZip.city)
    }

    private fun onSpecialistLoadError(e: Throwable) {
        DebugLog.logException(e)
    }

    private fun searchByCity(zip: String, city: String) {
        val stateData = stateSubject.value ?: return
        val name = stateData.name
        // A null phone in the state is validated as "".
        val phone = stateData.phone.orEmpty()
        validate(name, phone, city, zip)
    }

    fun updateName(name: String) {
        val stateData = stateSubject.value ?: return
        val phone = stateData.phone.orEmpty()
        validate(name, phone, stateData.address, stateData.zip)
    }

    fun updateCity(city: String) {
        val stateData = stateSubject.value ?: return
        val name = stateData.name
        val phone = stateData.phone.orEmpty()
        validate(name, phone, city, stateData.zip)
    }

    fun updatePhone(phone: String) {
        val stateData = stateSubject.value ?: return
        validate(stateData.name, phone, stateData.address, stateData.zip)
    }

    fun updateZip(zip: String) {
        val stateData = stateSubject.value ?: return
        val name = stateData.name
        val phone = stateData.phone.orEmpty()
        validate(name, phone, stateData.address, zip)
    }

    /**
     * Replaces all four values at once (the registry prefills the form from the draft this way) and
     * revalidates them.
     */
    fun updateAll(name: String, phone: String, city: String, zipCode: String) {
        validate(name, phone, city, zipCode)
    }

    private fun onValidated(validRequest: AppointmentRequestValidator.ValidatedRequest) {
        // The stored fields come from the validator's result, so they may differ from what the
        // user typed.
        val newState = SpecialistInputViewData(State.VALIDATED, validRequest.name, validRequest.phone, validRequest.place, validRequest.zip)

        stateSubject.onNext(newState)
    }

    private fun onValidationFailed(name: String, phone: String, city: String, zip: String, ex: Throwable) {
        // Keeps the typed values but returns to INITIAL, so isValidated becomes false and submit
        // does nothing until a later edit validates.
        stateSubject.onNext(SpecialistInputViewData(State.INITIAL, name, phone, city, zip))
    }

    private fun validate(name: String, phone: String, city: String, zip: String) {
        specificUseCase.validate(AppointmentRequestValidator.AppointmentRequest(name, phone, city, zip)).subscribe({
            onValidated(it)
        }, {
            onValidationFailed(name, phone, city, zip, it)
        }).addTo(disposables)
    }

    fun submit() {
        stateSubject.value?.let {
            if (it.state != State.VALIDATED) {
                return
            }
            // The address field carries the city as entered or returned by the validator.
            inputSubject.onNext(SpecialistInputData(it.name, it.phone, it.address, it.zip))
        }
    }


    class SpecialistInputData(
        val name: String,
        val phone: String? = null,
        val address: String,
        val zip: String
    )

    class SpecialistInputViewData(
        val state: State,
        val name: String = "",
        val phone: String? = null,
        val address: String = "",
        val zip: String = ""
    ) : Serializable

    override fun refresh() {
        // clear disposes pending lookups and validations but leaves the container usable for later
        // subscriptions.
        disposables.clear()
    }

    override fun getState(): Any? {
        return stateSubject.value
    }

    override fun setState(newState: Any?) {
        // The cast throws ClassCastException for any other type, and a null argument fails as
        // well.
        newState as SpecialistInputViewData
        stateSubject.onNext(newState)
    }
}
