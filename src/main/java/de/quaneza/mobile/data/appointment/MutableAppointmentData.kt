package de.quaneza.mobile.data.appointment

interface MutableAppointmentData : AppointmentDraft {
    override var profileId: String?
    override var doctor: AppointmentForm
    override var appointmentDate: AppointmentDateSelection?
    override var appointmentReasonIdentifier: String?
    override var additionalFreetext: String?
    override var followedPrimaryDoctorPrinciple: Boolean?
    override var reasonFreeText: String?
}
