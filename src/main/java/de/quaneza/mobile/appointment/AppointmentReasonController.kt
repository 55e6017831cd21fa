/*
 * Lets the user pick an appointment reason from a list or type free text for it, using a view
 * model built from the profile id and doctor type in the argument bundle. Each state the view
 * model emits sets the list, the selected row, the free text field, the progress bar and the next
 * button. User input goes back the other way: row taps call selectReason, typed text calls
 * searchFreeText and the next button calls submitSelection. Results are forwarded to lazyValue.
 * The lateinit views must be looked up in onViewCreated before bindView subscribes, because
 * renderState uses them on the first state.
 */
package de.quaneza.mobile.appointment

import android.content.Context
import android.os.Bundle
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import de.quaneza.mobile.R
import de.quaneza.mobile.data.appointment.AppointmentReasonViewModel
import de.quaneza.mobile.data.appointment.Option
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.deeplinks.util.addTextChangeCallback
import de.quaneza.mobile.deeplinks.util.focusAndShowKeyboard
import de.quaneza.mobile.deeplinks.util.setMaxLength
import de.quaneza.mobile.deeplinks.util.setTextIfChanged
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.support.BundleBuilder
import de.quaneza.mobile.support.SelectableListAdapter
import de.quaneza.mobile.widget.StatefulActionButton

class AppointmentReasonController(args: Bundle) :
        AppointmentBaseScreen(args, "booking_reason", R.layout.appointment_reason_controller),
        SelectableListAdapter.SelectionListener<Option> {

    companion object {

        private const val MAX_FREETEXT_LENGTH = 200

        private const val ARG_PROFILE_ID = "arg_profile_id"
        private const val ARG_DOCTOR_TYPE = "arg_doctor_type"
    }

    /**
     * A missing key yields an empty string through the getString default.
     */
    private val profileId: String by lazy { args.getString(ARG_PROFILE_ID, "") }
    private val doctorType: String by lazy { args.getString(ARG_DOCTOR_TYPE, "") }
    /**
     * Created on first use, so profileId and doctorType are read from the bundle at that moment.
     */
    private val viewModel: AppointmentReasonViewModel by lazy { appointment.getReason(profileId = profileId, doctorType = doctorType) }
    /**
     * The controller is passed as the selection listener, so row taps arrive in onItemSelected.
     */
    private val adapter: ReasonAdapter by lazy { ReasonAdapter({ it.label }, this) }
    private lateinit var appointmentNextButton: StatefulActionButton
    private lateinit var appointmentFreetext: EditText
    private lateinit var appointmentProgressBar: ProgressBar
    /**
     * Kept so onDetachView can remove exactly the watcher that bindView added.
     */
    private lateinit var otherWatcher: TextWatcher

    /**
     * doctorType may be null here; the getString default in doctorType turns a null or missing
     * entry into an empty string.
     */
    constructor(profileId: String, doctorType: String?) : this(BundleBuilder()
                .putString(ARG_PROFILE_ID, profileId)
                .putString(ARG_DOCTOR_TYPE, doctorType)
                .build())


    /**
     * Both subscriptions are added to destroyViewDisposables, which holds the view's other
     * subscriptions too.
     */
    private fun bindViewModel() {
        viewModel.getStateObservable()
                .subscribe(::renderState)
                .addTo(destroyViewDisposables)

        viewModel.getResults()
                .subscribe(::dispatchResult)
                .addTo(destroyViewDisposables)
    }

    private fun renderState(state: AppointmentReasonViewModel.ReasonState) {
        appointmentNextButton.isEnabled = state.valid
        // Any non-null freeText, even an empty one, shows and focuses the field; only null hides
        // it.
        state.freeText?.let {
            appointmentFreetext.setVisible(true)
            appointmentFreetext.focusAndShowKeyboard()
        } ?: appointmentFreetext.setVisible(false)

        appointmentProgressBar.setVisible(state.state == AppointmentReasonViewModel.State.LOADING)
        // The list is replaced on every state; null reasons clear it.
        adapter.items = state.reasons ?: listOf()
        state.reason?.let {
            if (adapter.items.isNotEmpty()) {
                // If the items are [A, B, C] and the reason has B's identifier, position 1 is
                // selected. With no match, indexOf(null) gives -1.
                val reasonToSelect = adapter.items.firstOrNull { item -> it.identifier == item.identifier }
                adapter.selectedPosition = adapter.items.indexOf(reasonToSelect)
            }
        }
        when (state.state) {
            // An EMPTY state starts a load by itself, so the first state with nothing loaded
            // triggers the fetch.
            AppointmentReasonViewModel.State.EMPTY -> retryLoad()
            AppointmentReasonViewModel.State.ERROR -> showGeneralErrorMessage(::onRetryClicked)
            AppointmentReasonViewModel.State.LOADING,
            AppointmentReasonViewModel.State.SUCCESS -> {
                // Writing text here fires the watcher from bindView, which passes the text back to
                // searchFreeText.
                appointmentFreetext.setTextIfChanged(state.freeText)
                reload()
            }
            else -> {}
        }
    }

    /**
     * The unused View parameter gives this the shape of a click handler, so it can be passed as
     * ::onRetryClicked.
     */
    private fun onRetryClicked(ignore: View) {
        retryLoad()
    }

    private fun dispatchResult(result: AppointmentReasonViewModel.ReasonResult) {
        // If lazyValue is null, the result is dropped.
        lazyValue?.onReasonSelected(result)
    }

    private fun retryLoad() {
        viewModel.loadReasons()
    }

    /**
     * The button is only enabled while the last state was valid.
     */
    private fun onNextClicked(ignore: View) {
        viewModel.submitSelection()
    }

    override fun getActionButton(): StatefulActionButton? = appointmentNextButton

    override fun getTitle(context: Context): String? = context.getString(R.string.Appointment_Reason_Header)

    /**
     * The adapter may pass null, and it is forwarded unchanged.
     */
    override fun onItemSelected(reason: Option?) {
        viewModel.selectReason(reason)
    }

    override fun bindView(view: View) {
        super.bindView(view)
        // Subscribed before the watcher is added. If the first state arrives at once, its text is
        // not passed back to searchFreeText.
        bindViewModel()
        // addTextChangeCallback returns the watcher it installed, which is stored for removal on
        // detach.
        appointmentFreetext.addTextChangeCallback { viewModel.searchFreeText(it) }
                     .let { otherWatcher = it }
    }

    override fun onViewCreated(view: View, context: Context) {
        with(view) {
            val recyclerView: RecyclerView = findViewById(R.id.appointmentRecyclerView)
            appointmentNextButton = findViewById(R.id.appointmentNextButton)
            appointmentFreetext = findViewById(R.id.appointmentFreetext)
            appointmentProgressBar = findViewById(R.id.appointmentProgressBar)
            recyclerView.adapter = adapter
            appointmentNextButton.setOnClickListener(::onNextClicked)
        }
        // Typed free text is capped at 200 characters.
        appointmentFreetext.setMaxLength(MAX_FREETEXT_LENGTH)
    }

    override fun onDetachView(view: View) {
        super.onDetachView(view)
        // Text set on the field after detach no longer reaches searchFreeText.
        appointmentFreetext.removeTextChangedListener(otherWatcher)
    }
}
