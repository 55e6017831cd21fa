package io.gallero.mrzscanner.model

/**
 * Names of the fields of a machine readable zone.
 */
enum class MRZFieldName {
    Unknown, DocumentCode, IssuingStateOrOrganization, DepartmentOfIssuance, FirstName, LastName, Nationality,
    DateOfBirth, Gender, DateOfExpiry, PersonalNumber, TravelDocType, Optional1, Optional2,
    DiscreetIssuingStateOrOrganization
}
