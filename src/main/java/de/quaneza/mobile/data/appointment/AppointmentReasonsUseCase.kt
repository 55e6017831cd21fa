/*
 * Turns a chosen reason identifier into an AppointmentNotice. It fetches the reason list for the
 * profile and doctor type, finds the entry with that identifier, and pairs its label with the free
 * text and a disclaimer flag.
 */
package de.quaneza.mobile.data.appointment

import io.reactivex.Maybe

class AppointmentReasonsUseCase(private val getReasonsUseCase: GetReasonsUseCase) {

    fun getReasonSelections(
        profileId: String,
        docTypeId: String,
        reasonIdentifier: String?,
        freeText: String?)
            : Maybe<AppointmentNotice> {
        // A null reasonIdentifier completes empty without fetching any reasons.
        return Maybe.just(profileId).filter {
            reasonIdentifier != null
        }.flatMapSingleElement {
            getReasonsUseCase.getReasons(it, docTypeId)
        }.flattenAsObservable {
            it
        }.filter {
            // No match also completes empty, while more than one match makes singleElement signal
            // an error.
            it.identifier == reasonIdentifier
        }.map {
            val showDisclaimer = isInitialTreatment(docTypeId, it.identifier)

            AppointmentNotice(it.label, freeText, showDisclaimer)
        }.singleElement()
    }

    private fun isInitialTreatment(docTypeId: String, reasonIdentifier: String): Boolean {
        // Only this exact pair gives true: a psychiatrist with any other reason gives false.
        return docTypeId == "psychiatrist" && reasonIdentifier == "initial-treatment"
    }
}
