package io.gallero.dcscanner.model

/**
 * What the disability certificate recognizer returns: the patient fields and the dates it read.
 */
data class DisabilityCertificateRecognizerResultInfo(
    @JvmField val patientInfoFields: List<DCPatientInfoField>,
    @JvmField val dates: List<DateRecord>
)
