package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.data.util.logging.removeNewlines
import k.c.k0

class AppointmentRequestValidator(private val appointmentInteractor: AppointmentInteractor) {
    class AppointmentRequest(val name: String, val phone: String, val place: String, val zip: String)

    class ValidatedRequest(val name: String, val phone: String, val place: String, val zip: String)

    /**
     * Trims and strips newlines from every field before checking them.
     */
    fun validate(req: AppointmentRequest): k0<ValidatedRequest> {
        val name = req.name.trim().removeNewlines()
        val phone = req.phone.trim().removeNewlines()
        val place = req.place.trim().removeNewlines()
        val zip = req.zip.trim().removeNewlines()

        /**
         * An empty name (after cleaning) fails with a plain Exception.
         */
        val checkNameValid = k0.D<ValidatedRequest> {
            if (name.isNotEmpty())
                it.e(ValidatedRequest(name, phone, place, zip))
            else
                it.a(Exception())
        }
        /**
         * Joins the name check with the address check; an invalid address fails with
         * IllegalArgumentException.
         */
        val checkAddressValid = k0.L1(checkNameValid, appointmentInteractor.validateAddress(place, zip)) { inputResult: ValidatedRequest, isValid: Boolean ->
            if (!isValid) throw IllegalArgumentException()
            inputResult
        }

        return checkAddressValid
    }
}
