/*
 * Collects a city and zip code, plus an optional free-text specialty, for booking an appointment
 * and hands them to three view models keyed by the profile id from the arguments. onViewCreated
 * looks up the views and wires the Next button and the keyboard Done action. bindView then
 * subscribes to the view models and attaches text watchers, so it needs onViewCreated to have
 * assigned the lateinit views first. onDetachView removes those watchers. Next is enabled only
 * while the address view model reports validated and the free-text view model reports editable.
 */
package de.quaneza.mobile.appointment

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.appointment.AppointmentAnyDoctorDataViewModel.State
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.support.BundleBuilder
import de.quaneza.mobile.deeplinks.util.addTextChangeCallback
import de.quaneza.mobile.deeplinks.util.moveCursorToEnd
import de.quaneza.mobile.deeplinks.util.setMaxLength
import de.quaneza.mobile.deeplinks.util.setTextIfChanged
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.widget.StatefulActionButton

class AnyDataController(args: Bundle) : AppointmentBaseScreen(
        args,
        "booking_any_doctor_data",
        R.layout.appointment_any_doctor_data_controller),
        TextWatcher {

    /**
     * If the bundle has no profile id, this falls back to an empty string rather than null.
     */
    private val profileId by lazy { args.getString(ARG_PROFILE_ID, "") }

    /**
     * The view models are created lazily on first use, which happens in bindViewModels; two of
     * them are scoped to the profile id.
     */
    private val viewModel by lazy { appointment.getAnyDoctorData(profileId) }
    private val specialtyViewModel by lazy { appointment.getDoctorSpecialty(profileId) }
    private val freeTextViewModel by lazy { appointment.getOtherSpecialty() }

    /**
     * This constructor packs the profile id into the argument bundle, so the screen can be rebuilt
     * from its Bundle alone.
     */
    constructor(profileId: String) : this(BundleBuilder().putString(ARG_PROFILE_ID, profileId).build())

    private lateinit var anydataHeader: TextView
    private lateinit var specialtyFreeTextLayout: View
    private lateinit var specialtyFreeText: EditText
    private lateinit var anydataCityView: EditText
    private lateinit var anydataZipView: EditText
    private lateinit var anydataNextButton: StatefulActionButton

    private lateinit var specialtyFreeTextWatcher: TextWatcher
    private lateinit var zipWatcher: TextWatcher
    private lateinit var cityWatcher: TextWatcher

    /**
     * This returns a lateinit view, so it is only valid after onViewCreated has run.
     */
    override fun getActionButton(): StatefulActionButton? = anydataNextButton

    private fun bindViewModels() {

        viewModel.state2.subscribe { state ->
            val isNextEnabled = viewModel.isValidated && freeTextViewModel.isEditable
            anydataNextButton.isEnabled = isNextEnabled
            when (state.state) {
                State.PREFILLED, State.VALIDATED -> {
                    // The fields are overwritten only for prefilled or validated states, and the
                    // cursor is then moved to the end so typing continues after the inserted text.
                    anydataCityView.setTextIfChanged(state.cityZip?.city)
                    anydataCityView.moveCursorToEnd()
                    anydataZipView.setTextIfChanged(state.cityZip?.zip)
                    anydataZipView.moveCursorToEnd()
                }
                else -> Unit
            }
        }.addTo(destroyDisposables)

        // Events are forwarded only if lazyValue is non-null; otherwise they are dropped.
        viewModel.events.subscribe { e -> lazyValue?.onAnyDataSelected(e) }.addTo(destroyDisposables)

        specialtyViewModel
                .getStateObservable()
                .filter { !isBeingDestroyed }
                .subscribe {
                    setTitle(it.specialty?.label)
                }.addTo(destroyDisposables)

        freeTextViewModel
                .stateObservable
                .subscribe { state ->
                    val specialtyFreeTextVisible = state.isVisible
                    // For example, a visible state shows the Other header together with the
                    // free-text field and its layout; a hidden state shows the plain header and
                    // hides both.
                    val headerTextLabel = if (specialtyFreeTextVisible) {
                        R.string.Appointment_AnyData_Other_Header
                    } else {
                        R.string.Appointment_AnyData_Header
                    }
                    anydataHeader.setText(headerTextLabel)
                    specialtyFreeText.setVisible(specialtyFreeTextVisible)
                    specialtyFreeTextLayout.setVisible(specialtyFreeTextVisible)
                    specialtyFreeText.setTextIfChanged(state.freeText)
                    val isNextEnabled = viewModel.isValidated && freeTextViewModel.isEditable
                    anydataNextButton.isEnabled = isNextEnabled
                }.addTo(destroyDisposables)

        freeTextViewModel
                .resultObservable
                .subscribe { result ->
                    lazyValue?.showMessage(result.freeText)
                }.addTo(destroyDisposables)

        // The initial loads are triggered only after every subscription above is in place, so
        // their results reach these handlers.
        viewModel.prefillAddress()
        freeTextViewModel.checkCanShowFreeText()
        specialtyViewModel.loadSelected()
    }

    override fun afterTextChanged(s: Editable?) {
        // Both fields are validated together from their current text, and the Editable argument is
        // ignored.
        viewModel.validate(anydataCityView.text.toString(), anydataZipView.text.toString())
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun bindView(view: View) {
        super.bindView(view)
        bindViewModels()
        // The returned watchers are kept so onDetachView can remove them from the same fields.
        specialtyFreeTextWatcher = specialtyFreeText.addTextChangeCallback { freeTextViewModel.onFreeTextChanged(it) }
        cityWatcher = anydataCityView.addTextChangeCallback { viewModel.validateCity(it) }
        zipWatcher = anydataZipView.addTextChangeCallback { viewModel.validateZip(it) }
    }

    override fun onViewCreated(view: View, context: Context) {
        anydataHeader = view.findViewById(R.id.anydataHeader)
        specialtyFreeText = view.findViewById(R.id.specialtyFreeText)
        specialtyFreeTextLayout = view.findViewById(R.id.specialtyFreeTextLayout)
        anydataCityView = view.findViewById(R.id.anydataCityView)
        anydataZipView = view.findViewById(R.id.anydataZipView)
        anydataNextButton = view.findViewById(R.id.anydataNextButton)

        anydataNextButton.setOnClickListener {
            // The address is submitted before the free text, in the same order as the keyboard
            // Done path below.
            viewModel.submit()
            freeTextViewModel.submitFreeText()
        }
        anydataCityView.setMaxLength(MAX_FIELD_LENGTH)
        anydataZipView.setMaxLength(MAX_FIELD_LENGTH)
        specialtyFreeText.setMaxLength(MAX_FIELD_LENGTH)
        anydataZipView.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    // Done submits only when Next is enabled, and then returns true to consume the
                    // action; any other case returns false so default handling applies.
                    if (anydataNextButton.isEnabled) {
                        viewModel.submit()
                        freeTextViewModel.submitFreeText()
                        return@setOnEditorActionListener true
                    }
                }
            }
            false
        }
    }

    override fun onDetachView(view: View) {
        super.onDetachView(view)
        specialtyFreeTextWatcher.let {
            specialtyFreeText.removeTextChangedListener(specialtyFreeTextWatcher)
        }
        cityWatcher.let {
            anydataCityView.removeTextChangedListener(it)
        }
        zipWatcher.let {
            anydataZipView.removeTextChangedListener(it)
        }
    }

    companion object {
        /**
         * City, zip and free text are each capped at 50 characters.
         */
        private const val MAX_FIELD_LENGTH = 50
        private const val MAX_FREE_TEXT_LENGTH = 50
        private const val ARG_PROFILE_ID = "arg_profile_id"
    }
}
