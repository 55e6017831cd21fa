package io.gallero.dcscanner.model

/**
 * Patient information fields of a disability certificate.
 */
enum class DCPatientInfoFieldType {
    Undefined, InsuranceProvider, FirstName, LastName, AddressString1, AddressString2, Diagnose,
    HealthInsuranceNumber, InsuredPersonNumber, Status, PlaceOfOperationNumber, DoctorNumber
}
