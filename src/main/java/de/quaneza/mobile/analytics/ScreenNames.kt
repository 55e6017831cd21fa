/*
 * Defines the screen identifiers reported to analytics, with one compile-time string constant per
 * screen, grouped by feature: profile, checkups, health x, to-dos, booking, documents, tariffs,
 * concierge chat and timeline. Each value is the lowercase form of its constant name, so a new
 * screen should follow the same pattern.
 */
package de.quaneza.mobile.analytics

object ScreenNames {
  const val PROFILE_PASSWORD_CHANGE = "profile_password_change"
  const val CHECKUPS = "checkups"
  /**
   * The checkup screen values share the checkup_ prefix with the checkup actions in ActionNames.
   */
  const val CHECKUP_DETAIL = "checkup_detail"
  const val CHECKUP_GENERAL_INFO = "checkup_general_info"
  const val PREMIUM = "premium"
  const val REFERRAL = "referral"
  const val ADD_CHILD = "add_child"
  const val FEEDBACK = "feedback"
  const val CHECKUP_REGULATED_FEES = "checkup_regulated_fees"
  const val LANGUAGE_SWITCH = "language_switch"
  const val FAQ = "faq"
  const val FAQ_SEARCH = "faq_search"
  /**
   * All health_x_ screens share one prefix, covering info, welcome, member, member error and
   * how-to.
   */
  const val HEALTH_X_INFO = "health_x_info"
  const val HEALTH_X_MEMBER_WELCOME = "health_x_member_welcome"
  const val HEALTH_X_MEMBER = "health_x_member"
  const val HEALTH_X_MEMBER_ERROR = "health_x_member_error"
  const val HEALTH_X_HOWTO = "health_x_howto"
  const val TODOS_LIST = "todos_list"
  const val CUSTOMER_TODO_DETAIL = "customer_todo_detail"
  /**
   * Every booking screen value starts with booking_, the prefix of the booking actions in
   * ActionNames.
   */
  const val BOOKING_PREFERRED_TIME = "booking_preferred_time"
  const val BOOKING_SUMMARY = "booking_summary"
  const val BOOKING_REASON = "booking_reason"
  const val BOOKING_SPECIFIC_DOCTOR_DATA = "booking_specific_doctor_data"
  const val BOOKING_ANY_DOCTOR_DATA = "booking_any_doctor_data"
  const val BOOKING_EXTRA_INFO = "booking_extra_info"
  const val BOOKING_DOCTOR_SPECIALTY = "booking_doctor_specialty"
  const val BOOKING_DOCTOR_PREFERENCE = "booking_doctor_preference"
  const val BOOKING_SUCCESS = "booking_success"
  const val SIGNIN = "signin"
  const val ONBOARDING_SCAN = "onboarding_scan"
  const val DOCUMENT_SCAN = "document_scan"
  const val DOCUMENT_CREATE = "document_create"
  const val PROFILE_CONSENTS = "profile_consents"
  const val TARIFF_BENEFITS = "tariff_benefits"
  /**
   * Search screens append _search to the screen they search in, as with faq and faq_search.
   */
  const val TARIFF_BENEFITS_SEARCH = "tariff_benefits_search"
  const val TARIFF_LIST = "tariff_list"
  /**
   * The archived chat view reuses the chat name with an _archived suffix.
   */
  const val CONCIERGE_CHAT = "concierge_chat"
  const val CONCIERGE_CHAT_ARCHIVED = "concierge_chat_archived"
  const val TIMELINE_DETAIL = "timeline_detail"
  const val TIMELINE_EVENT_SEARCH = "timeline_event_search"
  const val DOCUMENT_DETAIL = "document_detail"
  const val DOCUMENT_PAYMENT_REVIEW = "document_payment_review"
  const val PROFILE_DETAIL = "profile_detail"
  const val PROFILE_SETTINGS = "profile_settings"
}
