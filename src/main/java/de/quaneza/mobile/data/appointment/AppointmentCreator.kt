/*
 * Builds a booking payload from an appointment draft, sends it through the interactor and, once
 * booking completes, stores the chosen doctor unless the draft asked for "any" doctor.
 * makeAppointment requires the draft's doctor and appointmentDate to be set; the `!!` throws
 * NullPointerException when either is null. Date selections of type DoctorDateSelection are
 * converted by toAppointmentDate, and the doctor-saving step is chained after the booking
 * Completable.
 */
package de.quaneza.mobile.data.appointment

import androidx.annotation.VisibleForTesting
import de.quaneza.mobile.data.util.logging.formatYmd
import de.quaneza.mobile.data.util.logging.removeNewlines
import io.reactivex.Completable
import io.reactivex.CompletableSource

class AppointmentCreator(
    private val interactor: AppointmentInteractor,
    private val saveLastDoctorUseCase: AppointmentDoctorSaver
) {
    fun makeAppointment(appointmentData: AppointmentDraft): Completable {
        val doctor = appointmentData.doctor!!
        val doctorType = doctor.selection
        // A DoctorDateSelection is converted into an AppointmentDate; any other selection type is
        // passed through unchanged.
        val appointmentDates = appointmentData.appointmentDate!!.let {
            if (it is DoctorDateSelection) {
                toAppointmentDate(it)
            } else {
                it
            }
        }
        // selection is normalized so that only "any" stays as it is and every other value, null
        // included, becomes "specific". freeTextType is kept only when typeIdentifier is "other",
        // trimmed and stripped of newlines; otherwise it is sent as "".
        val data = AppointmentData(
            profileId = appointmentData.profileId,
            doctor = AppointmentDoctor(
                selection = if (doctorType == "any") "any" else "specific",
                typeIdentifier = doctor.typeIdentifier,
                city = doctor.city,
                zip = doctor.zip,
                name = doctor.name,
                phoneNumber = doctor.phoneNumber,
                freeTextType = if (doctor.typeIdentifier == "other") doctor.freeTextType?.trim()?.removeNewlines() else ""
            ),
            appointmentReasonIdentifier = appointmentData.appointmentReasonIdentifier,
            appointmentDate = appointmentDates,
            additionalFreetext = appointmentData.additionalFreetext,
            reasonFreeText = appointmentData.reasonFreeText?.trim()?.removeNewlines(),
            followedPrimaryDoctorPrinciple = appointmentData.followedPrimaryDoctorPrinciple
        )
        // Completable.defer builds the save step only after bookAppointment completes; if booking
        // errors, the doctor is never saved.
        return interactor.bookAppointment(data).andThen(Completable.defer {
            saveLastDoctorIfSpecific(doctorType, appointmentData)
        })
    }

    private fun saveLastDoctorIfSpecific(doctorType: String?, appointmentData: AppointmentDraft): CompletableSource {
        // A null doctorType is not "any", so it also leads to saving the doctor.
        return if (doctorType != "any") {
            saveLastDoctorUseCase.loadDoctor(appointmentData)
        } else {
            Completable.complete()
        }
    }

    @VisibleForTesting
    fun toAppointmentDate(appointmentDate: DoctorDateSelection): AppointmentDate {
        // Each selected date is reformatted with formatYmd, while its time slots and the selection
        // type are copied across unchanged.
        return AppointmentDate(appointmentDate.type, appointmentDate.dates.map { AppointmentDateItem(it.date.formatYmd(), it.timeSlots) })
    }
}
