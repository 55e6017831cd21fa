/*
 * Serializable SealedAppointmentBase subtype carrying a single text string.
 */
package de.quaneza.mobile.data.appointment

import java.io.Serializable

class TextAppointmentItem(val text: String): SealedAppointmentBase(),Serializable
