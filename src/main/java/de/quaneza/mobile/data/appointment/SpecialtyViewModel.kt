/*
 * Manages picking a doctor specialty for one profile. loadSpecialties fetches the list,
 * loadSelected fetches a preselected specialty, selectSpecialty changes the choice, and
 * confirmSelection publishes the final SpecialtyResult. Each change emits a new SpecialtyState
 * that carries forward the fields it does not replace, while the selectedSpecialty field mirrors
 * the current choice. All subscriptions go into one CompositeDisposable, which refresh clears.
 */
package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.data.appointment.SpecialtyViewModel.LoadState.ERROR
import de.quaneza.mobile.data.appointment.SpecialtyViewModel.LoadState.INITIAL
import de.quaneza.mobile.data.appointment.SpecialtyViewModel.LoadState.LOADING
import de.quaneza.mobile.data.appointment.SpecialtyViewModel.LoadState.SUCCESS
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.data.util.logging.requireValue
import java.io.Serializable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.disposables.CompositeDisposable

class SpecialtyViewModel(
    private val profileId: String,
    private val interactor: AppointmentInteractor,
    private val getSelectedUseCase: PrimaryDoctorLoader
) : LegacyView {

    /**
     * Starts at INITIAL, so requireValue always finds a value.
     */
    private val state = BehaviorSubject.createDefault(SpecialtyState(INITIAL))

    /**
     * Only subscribers present when confirmSelection runs receive the result.
     */
    private val results = PublishSubject.create<SpecialtyResult>()
    private var disposables = CompositeDisposable()

    private var selectedSpecialty: Specialty2? = null

    override fun getState(): Any? {
        return state.value
    }

    /**
     * Also restores selectedSpecialty, so confirmSelection still works after a restore.
     */
    override fun setState(state: Any?) {
        val specialtyState = state as SpecialtyState? ?: return
        selectedSpecialty = specialtyState.specialty
        this.state.onNext(specialtyState)
    }

    override fun refresh() {
        // clear keeps the container usable, so later loads can add to it again.
        disposables.clear()
    }

    fun getStateObservable(): BehaviorSubject<SpecialtyState> {
        return state
    }

    fun getResults(): PublishSubject<SpecialtyResult> {
        return results
    }

    fun loadSpecialties() {
        // LOADING keeps the current list and selection flag so the screen does not lose them while
        // fetching.
        emitState(LOADING, selectedSpecialty, state.requireValue().specialties, state.requireValue().isSelected)
        interactor.getDoctorSpecialties(profileId).subscribe(this::onSpecialtiesLoaded, this::onSpecialtiesError)
            .addTo(disposables)
    }

    fun loadSelected() {
        getSelectedUseCase.loadDoctor()
            .subscribe(this::onSelectedLoaded, this::logError)
            .addTo(disposables)
    }

    fun confirmSelection() {
        // Without a selection nothing is published.
        val specialty = selectedSpecialty ?: return
        results.onNext(SpecialtyResult(specialty))
    }

    fun selectSpecialty(specialty: Specialty2?) {
        selectedSpecialty = specialty
        // Passing null clears the selection and emits isSelected as false.
        emitState(SUCCESS, specialty, state.requireValue().specialties, specialty != null)
    }

    private fun onSpecialtiesLoaded(specialties: List<Specialty2>) {
        emitState(SUCCESS, selectedSpecialty, specialties, selectedSpecialty != null)
    }

    private fun onSpecialtiesError(e: Throwable) {
        // On failure the previously loaded list is kept and only the load state changes.
        emitState(ERROR, selectedSpecialty, state.requireValue().specialties, state.requireValue().isSelected)
    }

    private fun onSelectedLoaded(specialty: Specialty2) {
        selectedSpecialty = specialty
        // Marks the specialty as selected. confirmSelection still emits because selectedSpecialty is
        // now set. This may report SUCCESS while specialties is still null.
        emitState(SUCCESS, specialty, state.requireValue().specialties, true)
    }

    private fun emitState(
        loadState: LoadState,
        specialty: Specialty2?,
        specialties: List<Specialty2>?,
        selected: Boolean
    ) {
        state.onNext(SpecialtyState(loadState, specialty, specialties, selected))
    }

    /**
     * Used only for loadSelected failures; these do not change the emitted state.
     */
    private fun logError(t: Throwable) {
        DebugLog.logException(t)
    }

    class SpecialtyState(
        val state: LoadState,
        val specialty: Specialty2? = null,
        val specialties: List<Specialty2>? = null,
        val isSelected: Boolean = false
    ) : Serializable

    class SpecialtyResult(val specialty: Specialty2)

    enum class LoadState {
        INITIAL, LOADING, SUCCESS, ERROR
    }
}
