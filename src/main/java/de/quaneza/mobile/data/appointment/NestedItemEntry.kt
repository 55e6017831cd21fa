/*
 * Serializable AppointmentSealedBase subtype that wraps one SealedAppointmentBase item.
 */
package de.quaneza.mobile.data.appointment

import java.io.Serializable

class NestedItemEntry(val item: SealedAppointmentBase): AppointmentSealedBase(),Serializable
