/*
 * Converts appointment deep links in both directions: it reads query parameters from an incoming
 * intent into an AppointmentSummary and builds the matching query string for outgoing links. Both
 * directions use the same key constants, so changing a key affects parsing and building together.
 */
package de.quaneza.mobile.deeplink

import android.content.Intent
import de.quaneza.mobile.data.appointment.AppointmentSummary
import de.quaneza.mobile.data.healthcheckups.AppointmentBookingInfo
import de.quaneza.mobile.deeplinks.util.appendQueryParam
import de.quaneza.mobile.deeplinks.util.parseBoolean

object AppointmentLinks {
	private const val DOCTOR_TYPE_KEY = "doctor_type_id"
	private const val REASON_KEY = "reason_id"
	private const val PROFILE_KEY = "profile_id"
	private const val PCP_OPTIN_KEY = "pcp_optin_required"

	private const val TRUE_VALUE = "true"
	private const val FALSE_VALUE = "false"

	internal fun parseAppointmentIntent(intent: Intent): AppointmentSummary? {
		// Returns null only when the intent has no data URI, and any missing parameter becomes a
		// null field.
		val data = intent.data ?: return null
		val doctorTypeId = data.getQueryParameter(DOCTOR_TYPE_KEY)
		val reasonId = data.getQueryParameter(REASON_KEY)
		val profileId = data.getQueryParameter(PROFILE_KEY)
		// skipPcp is the inverse of the parsed opt-in flag.
		val skipPcp = !data.getQueryParameter(PCP_OPTIN_KEY).parseBoolean(determined = true)
		return ParsedAppointmentIntent(doctorTypeId, reasonId, profileId, skipPcp)
	}

	fun buildQuery(profileId: String, bookingInfo: AppointmentBookingInfo?): String {
		return buildString {
			val doctorTypeId = bookingInfo?.doctorType
			val reasonId = bookingInfo?.reason?.id
			// The opt-in flag (always false) and the profile are always written, so a null
			// bookingInfo produces only these two parameters.
			appendQueryParam(PCP_OPTIN_KEY, FALSE_VALUE)
			appendQueryParam(PROFILE_KEY, profileId)

			if (!doctorTypeId.isNullOrEmpty()) {
				appendQueryParam(DOCTOR_TYPE_KEY, doctorTypeId)
			}
			if (!reasonId.isNullOrEmpty()) {
				appendQueryParam(REASON_KEY, reasonId)
			}
		}
	}

	internal fun getPathSegment(): String = "appointment"

	private class ParsedAppointmentIntent(
			private val doctorTypeId: String?,
			private val reasonDoctorId: String?,
			override val profileId: String?,
			val skipPcp: Boolean
	) : DeepLink(), AppointmentSummary {
		val doctorType: String? get() = doctorTypeId
		val reasonId: String? get() = reasonDoctorId
		val profile: String? get() = profileId

		/**
		 * The reason id is exposed as specialtyIdentifier and the doctor type id as reasonText.
		 */
		override val specialtyIdentifier: String? get() = reasonDoctorId

		override val reasonText: String? get() = doctorTypeId

		override val isFollowedPrimaryDoctorPrinciple: Boolean get() = skipPcp

		override val doctorIdentifier: String? get() = null
	}
}
