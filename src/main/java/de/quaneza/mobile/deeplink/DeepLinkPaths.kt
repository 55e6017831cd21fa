/*
 * Holds the https scheme and the first-path-segment names that deep links are built from and
 * routed on, as private top-level constants visible only inside this file.
 */
package de.quaneza.mobile.deeplink

private const val SCHEME = "https"

private const val BENEFITS_PATH = "benefits"
private const val CHAT_PATH = "chat"
private const val DOCUMENT_PATH = "document"
private const val PROFILE_PATH = "profile"
private const val SETTINGS_PATH = "settings"
private const val CHECKUPS_PATH = "checkups"
private const val RATING_PATH = "rating"
private const val APPOINTMENT_PATH = "appointment"
private const val TIMELINE_PATH = "timeline"
private const val FEEDBACK_PATH = "feedback"
private const val REFERRAL_PATH = "referral"
private const val TODO_PATH = "todo"
private const val FAQ_PATH = "faq"
