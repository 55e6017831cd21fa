/*
 * Holds the address step of an appointment flow as a three-stage state (INITIAL, PREFILLED,
 * VALIDATED) in a BehaviorSubject, and emits the confirmed city and zip on events. prefillAddress
 * loads the profile's primary address while the state is still INITIAL. validate, validateCity and
 * validateZip send an edited address to the interactor, and the answer sets the state to VALIDATED
 * or back to PREFILLED. submit emits only from VALIDATED. All subscriptions share one
 * CompositeDisposable, which refresh clears.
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

class AppointmentAnyDoctorDataViewModel(private val profileId: String, private val interactor: AppointmentInteractor) : LegacyView {

  //// # Boilerplate ##############################################################################////

  override fun getState(): Any?
    = stateSubject.value

  override fun setState(state: Any?) {
    // Any value other than an AnyDataState, including null, makes this cast throw.
    stateSubject.onNext(state as AnyDataState)
  }

  override fun refresh() {
    // clear disposes pending prefill and validation calls but keeps the container usable, so later
    // calls can still add subscriptions.
    disposables.clear()
  }

  val state2: BehaviorSubject<AnyDataState>
    get() = stateSubject

  //// # Exposed state ############################################################################////

  private val stateSubject: BehaviorSubject<AnyDataState> = BehaviorSubject.createDefault(AnyDataState(State.INITIAL))

  val events: PublishSubject<AnyData> = PublishSubject.create()

  /**
   * A later negative validation answer moves the state back to PREFILLED, so this flag can turn
   * false again after being true.
   */
  val isValidated: Boolean
    get() = stateSubject.requireValue().state == State.VALIDATED

  //// # Disposables #############################################################################////

  private val disposables: CompositeDisposable = CompositeDisposable()

  //// # Success handlers ########################################################################////

  private fun onAddressPrefilled(address: AppointmentInteractor.CityZip) {
    stateSubject.onNext(AnyDataState(State.PREFILLED, address))
  }

  private fun onValidated(address: String, plz: String, valid: Boolean) {
    // A rejected address is still stored, so the fields keep what was typed while submit stays
    // blocked.
    val state = if (valid) State.VALIDATED else State.PREFILLED
    stateSubject.onNext(AnyDataState(state, AppointmentInteractor.CityZip(address, plz)))
  }

  //// # Error handlers ###########################################################################////

  private fun onLoadError(e: Throwable?) {
    DebugLog.logException(e)
  }

  //// # Data ####################################################################################////

  fun prefillAddress() {
    val state = stateSubject.value
    // The fetch starts only from INITIAL, so a prefilled or restored state is never overwritten by
    // the primary address.
    if (state?.state != State.INITIAL) {
      return
    }
    interactor.getPrimaryAddress(profileId).subscribe(this::onAddressPrefilled, this::onLoadError).addTo(disposables)
  }

  fun validate(address: String, plz: String) {
    // On error the failure is only logged and the state stays as it was.
    interactor.validateAddress(address, plz).subscribe({ valid -> onValidated(address, plz, valid) }, this::onLoadError).addTo(disposables)
  }

  fun submit() {
    val state = stateSubject.value ?: return
    if (!isValidated) {
      return
    }
    // Every VALIDATED state built by onValidated carries a cityZip, which these non-null
    // assertions rely on.
    events.onNext(AnyData(state.cityZip!!.city, state.cityZip!!.zip))
  }

  //// # Data types ###############################################################################////

  class AnyDataState(val state: State, val cityZip: AppointmentInteractor.CityZip? = null) : Serializable

  enum class State {
    INITIAL,
    PREFILLED,
    VALIDATED
  }

  class AnyData(val address: String, val zip: String) : Serializable

  fun validateZip(it: String) {
    // This does nothing until some cityZip exists; otherwise the new zip is paired with the stored
    // city, so city Berlin plus zip 10117 validates ("Berlin", "10117").
    val cityZip = stateSubject.requireValue().cityZip ?: return
    validate(cityZip.city, it)
  }

  fun validateCity(it: String) {
    val cityzip = stateSubject.requireValue().cityZip ?: return
    validate(it, cityzip.zip)
  }
}
