package io.gallero.dcscanner.model

/**
 * Kinds of dates on a disability certificate.
 */
enum class DateRecordType {
    DateRecordUndefined, DateRecordIncapableOfWorkSince, DateRecordIncapableOfWorkUntil, DateRecordDiagnosedOn,
    DateRecordDocumentDate, DateRecordBirthDate, DateRecordChildNeedsCareFrom, DateRecordChildNeedsCareUntil
}
