/*
 * Lets the user pick a doctor specialty for one profile, using a view model built from the profile
 * id in the argument bundle. bindView subscribes to the view model's state and result streams and
 * then requests a load. Each state sets the next button, the progress bar, the list contents and
 * the selected row, or shows an error with a retry. Row taps call selectSpecialty, the next button
 * calls confirmSelection, and results are forwarded to lazyValue.
 */
package de.quaneza.mobile.appointment

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import de.quaneza.mobile.R
import de.quaneza.mobile.data.appointment.Specialty2 as Specialty
import de.quaneza.mobile.data.appointment.SpecialtyViewModel
import de.quaneza.mobile.data.util.logging.addTo
import de.quaneza.mobile.deeplinks.util.hide
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.support.BundleBuilder
import de.quaneza.mobile.support.SelectableListAdapter
import de.quaneza.mobile.widget.StatefulActionButton

import io.reactivex.disposables.CompositeDisposable

class AppointmentSpecialtyController(args: Bundle) :
        AppointmentBaseScreen(args, "booking_doctor_specialty", R.layout.appointment_specialty_controller),
        SelectableListAdapter.SelectionListener<Specialty> {

    companion object {

        private const val ARG_PROFILE_ID = "arg_profile_id"
    }

    /**
     * A missing key yields an empty string.
     */
    private val profileId: String by lazy { args.getString(ARG_PROFILE_ID, "") }
    private val viewModel: SpecialtyViewModel by lazy { appointment.getDoctorSpecialty(profileId = profileId) }
    private val adapter: SpecialtyAdapter by lazy { SpecialtyAdapter({ it.label }, this) }
    private lateinit var appointmentNextButton: StatefulActionButton
    private lateinit var appointmentProgressBar: ProgressBar

    constructor(profileId: String) : this(BundleBuilder().putString(ARG_PROFILE_ID, profileId).build())


    private fun bindViewModel() {
        // A fresh container is assigned on each bind before the two subscriptions are added to it.
        destroyViewDisposables = CompositeDisposable()

        viewModel.getStateObservable()
                .subscribe(::renderState)
                .addTo(destroyViewDisposables)

        viewModel.getResults()
                .subscribe(::dispatchResult)
                .addTo(destroyViewDisposables)
    }

    private fun renderState(state: SpecialtyViewModel.SpecialtyState) {
        // Set from isSelected on every state, whatever the load state.
        appointmentNextButton.isEnabled = state.isSelected
        when (state.state) {
            SpecialtyViewModel.LoadState.LOADING -> {
                appointmentProgressBar.show()
                // lazyValue is told about loading as well, if it is set.
                lazyValue?.showLoading()
            }
            SpecialtyViewModel.LoadState.SUCCESS -> {
                appointmentProgressBar.hide()
                // List items are only replaced on SUCCESS, so the previous rows stay visible
                // during LOADING and ERROR.
                adapter.items = state.specialties ?: listOf()
                selectSpecialty(state.specialty)
            }
            SpecialtyViewModel.LoadState.ERROR -> {
                appointmentProgressBar.hide()
                showGeneralErrorMessage(::onRetryClicked)
            }
            else -> {}
        }
    }

    private fun onRetryClicked(ignore: View) {
        retryLoad()
    }

    /**
     * Results are dropped while lazyValue is null.
     */
    private fun dispatchResult(result: SpecialtyViewModel.SpecialtyResult){
        lazyValue?.onSelectionResult(result)
    }

    private fun retryLoad() {
        viewModel.loadSpecialties()
    }

    private fun onNextClicked(ignore: View) {
        viewModel.confirmSelection()
    }

    /**
     * This does nothing for an empty list or a null specialty. With items [X, Y] and Y's
     * identifier, it selects position 1; with no match, indexOf(null) gives -1.
     */
    private fun selectSpecialty(specialty: Specialty?) {
        if (adapter.items.isNotEmpty() && specialty != null) {
            val specToSelect = adapter.items.firstOrNull { specialty.identifier == it.identifier }
            adapter.selectedPosition = adapter.items.indexOf(specToSelect)
        }
    }

    override fun getActionButton(): StatefulActionButton? = appointmentNextButton

    override fun getTitle(context: Context): String? = context.getString(R.string.Appointment_Specialty_Header)

    /**
     * Forwards the tapped specialty, possibly null, to the view model.
     */
    override fun onItemSelected(specialty: Specialty?) {
        viewModel.selectSpecialty(specialty)
    }

    override fun bindView(view: View) {
        super.bindView(view)
        // Subscribing first means the subscriptions already exist when the load below is
        // requested.
        bindViewModel()
        // Each bind starts a new load of the specialties.
        retryLoad()
    }

    /**
     * renderState relies on these lateinit views being assigned here.
     */
    override fun onViewCreated(view: View, context: Context) {
        with(view) {
            val recyclerView: RecyclerView = findViewById(R.id.appointmentRecyclerView)
            appointmentNextButton = findViewById(R.id.appointmentNextButton)
            appointmentProgressBar = findViewById(R.id.appointmentProgressBar)
            recyclerView.adapter = adapter
            appointmentNextButton.setOnClickListener(::onNextClicked)
        }
    }
}
