package de.quaneza.mobile.analytics

/**
 * Keys highly related on a doctor-based events.
 */
object DoctorExtraKeys {
  /**
   * These match the kinds passed to BookingSelectEvent by DoctorSelectionEvent,
   * ReasonSelectionEvent and DoctorSpecialtyEvent.
   */
  const val DOCTOR = "doctor"
  const val SAVED = "saved"
  const val DOCTOR_TYPE = "doctor_type"

  const val REASON = "reason"
}
