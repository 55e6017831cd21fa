/*
 * Tracks which preferred-time option is chosen (ASAP with time slots, picked dates, or free text)
 * and whether it is valid, publishing the current State and navigation requests on subjects. Input
 * methods store their data in private fields, then updateValidity checks the option, builds a new
 * State and emits it. onDatesPicked and onTimeSlotsSelected are ignored unless their option is
 * already current, so selectType must come first. confirmSelection turns the current option's data
 * into a selection payload, and getState/setState save and restore everything as a keyed map.
 */
package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.data.util.DebugLog
import de.quaneza.mobile.data.util.LegacyView
import de.quaneza.mobile.data.util.logging.requireValue

import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.io.Serializable

class AppointmentPreferredTimeViewModel(
  private val freeTextUseCase: FreeTextValidator
) : LegacyView {

  //// # Boilerplate ##############################################################################////

  override fun getState(): Any
    = mapOf(
      STATE_KEY to stateSubject.value,
      TIME_SLOTS_KEY to timeSlots,
      DATES_PICKED_KEY to datesPicked,
      FREE_TEXT_KEY to freeText,
      IS_VALID_KEY to stateSubject.requireValue().isValid
    )

  override fun setState(state: Any?) {
    // A null map leaves everything unchanged; otherwise each key from getState must be present
    // with its type, or a cast throws. IS_VALID_KEY is not read back, because the restored State
    // carries its own validity.
    val map = state as Map<String, Any?>? ?: return
    val serialized = map[STATE_KEY] as State
    timeSlots = map[TIME_SLOTS_KEY] as List<TimeSlot>
    datesPicked = map[DATES_PICKED_KEY] as List<SelectedDate>
    freeText = map[FREE_TEXT_KEY] as String
    // The restored state is emitted as-is, without running a validity check again.
    emitState(serialized)
  }

  override fun refresh() {
    // Only the in-flight validity check is cancelled; the stored slots, dates and text are kept.
    pendingCheck?.dispose()
  }

  val state3: BehaviorSubject<State>
    get() = stateSubject

  val events: PublishSubject<NavigationPayload>
    get() = navigationEvents

  //// # Exposed state ############################################################################////

  private val stateSubject: BehaviorSubject<State> =
    BehaviorSubject.createDefault(State.Initial)
  private val navigationEvents: PublishSubject<NavigationPayload> = PublishSubject.create()

  //// # Internal state ###########################################################################////

  private var timeSlots = listOf(TimeSlot.ALL_DAY)
  private var datesPicked: List<SelectedDate> = listOf()
  private var freeText = ""

  private var pendingCheck: Disposable? = null

  //// # Data ####################################################################################////

  fun onDatesPicked(dates: List<AvailableDate>) {
    val state = stateSubject.value
    if (state !is State.DatesPickedState) {
      return
    }
    val mapper = DateSlotMapper(TimeSlotRangeMapper())
    datesPicked = mapper.mapDates(dates)
    updateValidity(ID_DATES_PICKED)
  }

  fun changeDate(position: Int) {
    // Positions outside the list are ignored silently.
    if (position < 0) return
    if (datesPicked.size > position) {
      val item = datesPicked[position]
      navigationEvents.onNext(
        NavigationPayload(
          NavigationTarget.DATE_CHANGE,
          DateChangePayload(position, item.date.time, item.timeSlots)
        )
      )
    }
  }

  fun onFreeTextEntered(text: String) {
    freeText = text
    // Unlike dates and time slots, entering text always switches to the free-text option, whatever
    // is current.
    updateValidity(ID_FREE_TEXT)
  }

  fun selectType(id: Int) {
    if (state3.value?.id == id) { return }
    // Switching options rechecks the data already stored: returning to dates with an empty list
    // gives DatesPickedState(false). An unknown id makes createState throw inside map, and the
    // error is only logged.
    updateValidity(id)
  }

  fun onTimeSlotsSelected(timeSlots: List<TimeSlot>) {
    val state = stateSubject.value
    if (state !is State.AsapState) {
      return
    }
    this.timeSlots = TimeSlotRangeMapper().normalize(timeSlots)
    updateValidity(ID_ASAP)
  }

  fun confirmSelection() {
    val state = stateSubject.requireValue()
    val selection = when (state) {
      is State.AsapState -> AppointmentDateAsap(timeSlots = timeSlots)
      is State.DatesPickedState -> DoctorDateSelection(dates = datesPicked)
      is State.FreeTextState -> AppointmentDateFreeText(value = freeText)
      else -> return
    }
    navigationEvents.onNext(
      NavigationPayload(NavigationTarget.DATE_SELECTION, selection)
    )
  }

  private fun updateValidity(id: Int) {
    // Disposing first stops a slow free-text check for an earlier choice from overwriting the
    // state of a newer one.
    pendingCheck?.dispose()
    pendingCheck = checkValidity(id).map {
      createState(id, it)
    }.subscribe(
      { emitState(it) },
      { throwable -> DebugLog.logException(throwable) })
  }

  private fun emitState(state: State) {
    stateSubject.onNext(state)
  }

  private fun checkValidity(id: Int): Single<Boolean> {
    return when (id) {
      // ASAP is always valid, dates need at least one entry, and free text asks the validator.
      ID_ASAP -> Single.just(true)
      ID_DATES_PICKED -> Single.just(datesPicked.isNotEmpty())
      ID_FREE_TEXT -> {
        freeTextUseCase.validate(freeText).map { it.isValid }
      }
      else -> Single.just(false)
    }
  }

  private fun createState(id: Int, valid: Boolean): State {
    return when (id) {
      ID_ASAP -> State.AsapState(valid)
      ID_DATES_PICKED -> State.DatesPickedState(valid)
      // The text is copied when the check finishes, not when it starts.
      ID_FREE_TEXT -> State.FreeTextState(freeText, valid)
      else -> throw IllegalArgumentException("Invalid position!")
    }
  }

  //// # Helper types #################################################################////

  enum class NavigationTarget {
    DATE_SELECTION,
    DATE_CHANGE
  }

  class NavigationPayload(val target: NavigationTarget, val payload: Any)

  /**
   * The id links each state to checkValidity and createState. Initial uses -1, which matches no
   * option, so any first selectType call goes ahead.
   */
  sealed class State(val id: Int, val isValid: Boolean) : Serializable {

    object Initial : State(ID_INITIAL, false)
    class AsapState(isValid: Boolean) : State(ID_ASAP, isValid)
    class DatesPickedState(isValid: Boolean) : State(ID_DATES_PICKED, isValid)
    class FreeTextState(val text: String, isValid: Boolean) :
      State(ID_FREE_TEXT, isValid)

  }

  class DateChangePayload(val position: Int, val date: Long, val timeSlots: List<TimeSlot>)

  companion object {
    private const val STATE_KEY = "extra_state"
    private const val TIME_SLOTS_KEY = "extra_time_slots"
    private const val DATES_PICKED_KEY = "extra_dates_picked"
    private const val FREE_TEXT_KEY = "extra_free_text_value"
    private const val IS_VALID_KEY = "extra_is_valid"
    /**
     * Callers pass these same ids to selectType.
     */
    const val ID_INITIAL = -1
    const val ID_ASAP = 0
    const val ID_DATES_PICKED = 1
    const val ID_FREE_TEXT = 2
  }
}
