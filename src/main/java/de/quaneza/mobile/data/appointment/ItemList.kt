/*
 * Wraps a list of SealedAppointmentBase items as a Serializable AppointmentSealedBase.
 */
package de.quaneza.mobile.data.appointment

import java.io.Serializable

class ItemList(val items: List<SealedAppointmentBase>) : AppointmentSealedBase(), Serializable
