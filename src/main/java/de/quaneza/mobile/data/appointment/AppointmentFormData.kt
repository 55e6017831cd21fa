/*
 * A read-only view of appointment form fields, each of which may be null.
 */
package de.quaneza.mobile.data.appointment

interface AppointmentFormData {
  val name: String?
  val phoneNumber: String?
  val freeTextType: String?
  val city: String?
  val zip: String?
  val typeIdentifier: String?
  val selection: String?
}
