/*
 * Saves the doctor chosen in an appointment draft into the doctor repository, keeping the
 * favourite flag of a matching doctor that is already saved. loadDoctor fetches the specialty and
 * the saved doctor list together. buildDoctorInfo turns them into a repository entry and returns
 * the addDoctor Completable, which then runs on the injected schedulers. The draft must carry a
 * profileId and a doctor with typeIdentifier, name, city and zip.
 */
package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.core.DefaultSchedulers
import de.quaneza.mobile.core.Schedulers
import io.reactivex.Completable
import io.reactivex.Single

class AppointmentDoctorSaver(
    private val interactor: AppointmentInteractor,
    private val lastDoctorRepository: IDoctorRepository,
    private val schedulersTransformer: Schedulers = DefaultSchedulers(),
) {
    private fun buildDoctorInfo(
        appointmentData: AppointmentDraft, specialty: Specialty2,
        doctorList: List<*>,
    ): Completable {
        val identifier = specialty.identifier
        val label = specialty.label
        // freeTextType and phoneNumber may stay null, while name, city and zip are asserted and
        // throw if missing.
        val requestOptionValue = appointmentData.doctor!!.freeTextType
        val name = appointmentData.doctor!!.name!!
        val city = appointmentData.doctor!!.city!!
        val zip = appointmentData.doctor!!.zip!!
        val phoneNumber = appointmentData.doctor!!.phoneNumber
        val info = IDoctorRepository.MutableDoctorInfo(
            identifier,
            label,
            requestOptionValue,
            name,
            city,
            zip,
            phoneNumber
        )
        // Keep the favourite flag of an already saved doctor
        val saved = doctorList.firstOrNull {
            // Every list element is cast to DoctorInfo, so the repository list must hold only that
            // type. A match is decided by equality with the new info.
            it as IDoctorRepository.DoctorInfo
            it == info
        } as IDoctorRepository.DoctorInfo?
        if (saved != null) {
            info.favourite = saved.favourite

        }
        return lastDoctorRepository.addDoctor(info)

    }

    fun loadDoctor(appointmentData: AppointmentDraft): Completable {
        // The getSpecialty arguments are asserted while loadDoctor runs, so a missing profileId
        // throws at once instead of through the Completable. The zipper only builds the addDoctor
        // Completable, and flatMapCompletable subscribes to it. If either source fails, nothing is
        // saved.
        return Single.zip(
            interactor.getSpecialty(
                appointmentData.profileId!!,
                appointmentData.doctor!!.typeIdentifier!!
            ),
            lastDoctorRepository.doctors
        ) { specialty, saved -> buildDoctorInfo(appointmentData, specialty, saved) }
            .flatMapCompletable { it }
            .compose(schedulersTransformer.completableScheduler())
    }
}
