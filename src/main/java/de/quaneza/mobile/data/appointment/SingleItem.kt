/*
 * Wraps one SealedAppointmentBase item as a Serializable AppointmentSealedBase.
 */
package de.quaneza.mobile.data.appointment

import java.io.Serializable

class SingleItem(val item: SealedAppointmentBase) : AppointmentSealedBase(), Serializable
