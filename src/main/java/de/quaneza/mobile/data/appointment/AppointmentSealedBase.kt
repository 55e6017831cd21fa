/*
 * Serializable sealed root type with no members of its own.
 */
package de.quaneza.mobile.data.appointment

import java.io.Serializable

sealed class AppointmentSealedBase : Serializable
