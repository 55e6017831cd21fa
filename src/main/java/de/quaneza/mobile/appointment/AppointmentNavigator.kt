/*
 * Declares the callbacks through which the booking screens drive a shared host. The summary
 * controller reaches it through lazyValue to open the date, doctor, reason and info steps and to
 * show success. Each step's result has its own method taking that step's result type. The host
 * also shows messages, loading and the title, adds toolbar actions, and exposes a loading
 * Observable. It hands out the BookingStateRegistry that all steps share.
 */
package de.quaneza.mobile.appointment

import android.view.View

import de.quaneza.mobile.data.appointment.AppointmentDateSelection
import de.quaneza.mobile.data.appointment.AppointmentAnyDoctorDataViewModel as AppointmentAnyDoctorViewModel
import de.quaneza.mobile.data.appointment.AppointmentReasonViewModel
import de.quaneza.mobile.data.appointment.AppointmentSpecificDoctorDataViewModel
import de.quaneza.mobile.data.appointment.BookingStateRegistry
import de.quaneza.mobile.data.appointment.ExtraInfoViewModel
import de.quaneza.mobile.data.appointment.LastDoctorViewModel
import de.quaneza.mobile.data.appointment.SpecialtyViewModel

import io.reactivex.Observable

/**
 * Routes the user to accurate screen.
 */
interface AppointmentNavigator {

    fun onAnyDataSelected(anyData: AppointmentAnyDoctorViewModel.AnyData)

    fun onNext()

    fun openDateScreen()

    fun openDoctorScreen()

    fun openReasonScreen()

    fun openInfoScreen()

    fun onChoiceSelected(choiseResult: LastDoctorViewModel.DoctorSelection)

    fun onSpecialistSelected(specialistInputData: AppointmentSpecificDoctorDataViewModel.SpecialistInputData)

    fun showMessage(message: String)

    fun showLoading()

    fun hideLoading()

    /**
     * Takes the same LastDoctorViewModel.DoctorSelection type as onChoiceSelected.
     */
    fun onDoctorPreferenceSelected(doctorPreferenceChoiceResult: LastDoctorViewModel.DoctorSelection)

    fun onSelectionResult(result: SpecialtyViewModel.SpecialtyResult)

    fun onAppointmentDateSelected(appointmentDate: AppointmentDateSelection)

    fun onReasonSelected(reasonResult: AppointmentReasonViewModel.ReasonResult)

    fun onExtraInfoSelected(extraInfoResult: ExtraInfoViewModel.ExtraInfoResult)

    fun showSuccess()

    /**
     * The summary controller takes its view model from this registry through getPrimaryDoctorStep,
     * so every step reads and writes the same booking state.
     */
    fun getBookingRegistry(): BookingStateRegistry

    fun showTitle(title: String?)

    fun addToolbarAction(
        message: Int,
        listener: View.OnClickListener?
    )

    /**
     * Observe when loading event happened.
     */
    fun observeLoading(): Observable<Boolean>
}
