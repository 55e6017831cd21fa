/*
 * Validates an appointment request as a single Single. Each field is trimmed and passed through
 * removeNewlines, and a non-empty name is required. The cleaned place and zip are then checked
 * through the interactor's address validation, and the cleaned values are emitted only if both
 * checks pass.
 */
package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.data.util.logging.removeNewlines
import io.reactivex.Single

class AppointmentRequestValidator(private val appointmentInteractor: AppointmentInteractor) {
    class AppointmentRequest(val name: String, val phone: String, val place: String, val zip: String)

    class ValidatedRequest(val name: String, val phone: String, val place: String, val zip: String)

    fun validate(req: AppointmentRequest): Single<ValidatedRequest> {
        val name = req.name.trim().removeNewlines()
        val phone = req.phone.trim().removeNewlines()
        val place = req.place.trim().removeNewlines()
        val zip = req.zip.trim().removeNewlines()

        /**
         * Fails with a plain Exception when the cleaned name is empty. Phone, place and zip are
         * not checked at this step.
         */
        val checkNameValid = Single.create<ValidatedRequest> {
            if (name.isNotEmpty())
                it.onSuccess(ValidatedRequest(name, phone, place, zip))
            else
                it.tryOnError(Exception())
        }
        /**
         * zip waits for both sources and errors if either one errors. When the address result is
         * false, the IllegalArgumentException thrown in the zipper reaches subscribers as onError.
         */
        val checkAddressValid = Single.zip(checkNameValid, appointmentInteractor.validateAddress(place, zip)) { inputResult: ValidatedRequest, isValid: Boolean ->
            if (!isValid) throw IllegalArgumentException()
            inputResult
        }

        return checkAddressValid
    }
}
