/*
 * Common serializable base type whose subclasses must share this package and module.
 */
package de.quaneza.mobile.data.appointment

import java.io.Serializable

sealed class SealedAppointmentBase : Serializable
