package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.data.appointment.AppointmentViewModel.AppointmentStep
import io.reactivex.Single

/**
 * [AppointmentStep.SPECIFIC_OR_ANY_DOCTOR] is resolved into [AppointmentStep.ANY_DOCTOR_DATA] or
 * [AppointmentStep.SPECIFIC_DOCTOR_DATA] depending on the selected doctor option.
 * Other steps are passed on unchanged; a null step emits nothing.
 */
class AppointmentTypeMapper {

    fun createAppointmentTypeStream(
        step: AppointmentStep?,
        appointmentData: MutableAppointmentData
    ): Single<AppointmentStep> {

        return Single.create { emitter ->
            if (step == null) {
                // The emitter is never called here, so a null step gives a Single that never
                // completes.
                return@create
            } else if (step === AppointmentStep.SPECIFIC_OR_ANY_DOCTOR) {
                // Every selection other than ANY, including LAST or null, resolves to
                // SPECIFIC_DOCTOR_DATA.
                emitter.onSuccess(if (appointmentData.doctor.selection == SelectionTypes.ANY)
                    AppointmentStep.ANY_DOCTOR_DATA else AppointmentStep.SPECIFIC_DOCTOR_DATA)
            } else {
                emitter.onSuccess(step)
            }
        }
    }
}
