/*
 * Holds the identifiers of user actions in the booking, checkup and freemium banner flows as
 * compile-time string constants, so every caller shares one spelling per action.
 */
package de.quaneza.mobile.analytics

object ActionNames {
  const val BOOKING_START = "booking_start"
  const val BOOKING_LAST_DOCTOR_MARKED = "booking_last_doctor_marked"
  const val BOOKING_LAST_DOCTOR_DELETE = "booking_last_doctor_delete"
  const val BOOKING_PRIMARY_DOCTOR_PRINCIPLE = "booking_primary_doctor_principle"
  const val BOOKING_POPUP_CLOSE = "booking_popup_close"
  const val BOOKING_TIME = "booking_time"
  const val BOOKING_FREE_TEXT = "booking_free_text"
  const val BOOKING_SELECT = "booking_select"
  /**
   * The value matches the literal id that BookingFinishEvent passes, so renaming one without the
   * other splits the tracked name.
   */
  const val BOOKING_FINISH = "booking_finish"
  const val CHECKUP_LIST = "checkup_list"
  const val CHECKUP_SELECTED = "checkup_selected"
  const val CHECKUP_MAKE_APPOINTMENT = "checkup_make_appointment"
  const val CHECKUP_REGULATED_FEES_SELECTED = "checkup_regulated_fees_selected"
  const val FREEMIUM_BANNER_LOGIN = "freemium_banner_login"
}
