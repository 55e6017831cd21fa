/*
 * Drives the last-doctor choice screen. State carries list results as ChoiceState, while
 * transitions carries one-off selection, feedback and alert events. Loading, toggling a favourite
 * and deleting go through injected use cases, and both toggling and deleting reload the list when
 * they complete. Nothing is saved or restored, and refresh cancels outstanding subscriptions.
 */
package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.data.appointment.IDoctorRepository.DoctorInfo
import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.addTo
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

class LastDoctorViewModel(
    private val profileId: String?,
    private val getLastDoctors: DoctorSearchInteractor,
    private val favouriteLastDoctor: DoctorFavouriteToggler,
    private val deleteLastDoctor: DeleteLastDoctorUseCase,
    private val covidAlertUseCase: VaccineAlertChecker
) : LegacyView {
    /**
     * Starts as INITIAL, and only the load callbacks below replace it with SUCCESS or ERROR.
     */
    private val state: BehaviorSubject<ChoiceState> = BehaviorSubject.createDefault(ChoiceState(LastDoctorState.INITIAL))
    private val transitions: PublishSubject<Transition> = PublishSubject.create()
    private var disposables = CompositeDisposable()

    sealed class Transition {
        class SelectionTransition(val result: DoctorSelection) : Transition()
        class FavouriteTransition(val mark: Boolean) : Transition()
        object RefreshTransition : Transition()
        object ShowAlertTransition : Transition()
    }

    class DoctorSelection(val id: String, val doctorInfo: DoctorInfo? = null)

    enum class LastDoctorState {
        INITIAL,
        LOADING,
        SUCCESS,
        ERROR
    }

    class ChoiceState(val state: LastDoctorState, val doctorList: List<DoctorInfo> = emptyList())

    override fun refresh() {
        disposables.clear()
    }

    override fun getState(): Any? {
        return null
    }

    override fun setState(state: Any?) {

    }

    fun observeState(): Observable<ChoiceState> {
        return state
    }

    fun observeTransitions(): PublishSubject<Transition> {
        return transitions
    }

    fun loadLastDoctors() {

        // profileId may be null and is passed on unchanged. Any failure replaces the list with an
        // empty ERROR state.
        getLastDoctors.searchDoctorTypes(profileId).subscribe({ list ->
            state.onNext(ChoiceState(LastDoctorState.SUCCESS, list.toMutableList()))
        }, {
            state.onNext(ChoiceState(LastDoctorState.ERROR))
        }).addTo(disposables)

    }

    fun toggleFavourite(iDoctorInfo: DoctorInfo) {
        favouriteLastDoctor.toggleFavourite(iDoctorInfo).subscribe {
            loadLastDoctors()
            // Reports the negation of the flag held by the passed item. For example, an item with
            // favourite false yields FavouriteTransition(true).
            transitions.onNext(Transition.FavouriteTransition(!iDoctorInfo.favourite))
        }.addTo(disposables)
    }

    fun deleteDoctor(item: DoctorInfo) {
        // The reload and the refresh event happen only after removal completes.
        deleteLastDoctor.deleteDoctor(item).subscribe {
            loadLastDoctors()
            transitions.onNext(Transition.RefreshTransition)
        }.addTo(disposables)
    }

    fun selectLastDoctor(doctorInfo: DoctorInfo) {
        // Last-doctor picks carry the chosen DoctorInfo, whereas any and specific picks carry only
        // the id.
        transitions.onNext(Transition.SelectionTransition(DoctorSelection(SelectionTypes.LAST, doctorInfo)))
    }

    fun selectAnyOrSpecific(specific: Boolean) {
        val id = if (specific) SelectionTypes.SPECIFIC else SelectionTypes.ANY
        transitions.onNext(Transition.SelectionTransition(DoctorSelection(id)))
    }

    fun checkCovidAlert() {
        // The alert check runs only before the first load result, so it is skipped once state is
        // SUCCESS or ERROR.
        if (state.value?.state != LastDoctorState.INITIAL) {
            return
        }
        // Errors are only logged, and a false value emits nothing.
        covidAlertUseCase.observeVaccineAlertEnabled().subscribe({
            if (it) {
                transitions.onNext(Transition.ShowAlertTransition)
            }
        }, DebugLog::logException).addTo(disposables)

    }
}
