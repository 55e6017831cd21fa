/*
 * Appointment calls are passed to an AppointmentRepositoryImpl built from the auth factory and
 * schedulers, and profiles are read through the repository that the service locator returns. The
 * address lookup reads the requested profile and falls back to the primary profile's city and zip
 * when the requested one has neither. The validation methods wrap simple checks in Singles and
 * combine them with the asynchronous result of zipValidator. Some collaborators receive this
 * instance while it is being constructed, so the order of the property declarations matters.
 */
package de.quaneza.mobile.data.appointment

import de.quaneza.mobile.core.Schedulers
import de.quaneza.mobile.address.ZipValidator
import de.quaneza.mobile.pin2.FeatureFlags
import de.quaneza.mobile.pin2.ServiceLocator
import de.quaneza.mobile.data.auth.AuthGatewayFactory
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.ProfileRepository
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.functions.BiFunction
import java.io.Serializable

/**
 * Appointment booking operations: doctor specialties and reasons,
 * profile address lookup and input validation.
 */
class AppointmentInteractor(
factory: AuthGatewayFactory,
private val interactorLocator: ServiceLocator,
private val zipValidator: ZipValidator,
private val schedulers: Schedulers,
) {

private val doctorSpecialtyInteractor: AppointmentGateway = AppointmentRepositoryImpl(factory, schedulers)

/**
 * Initializers run from top to bottom, so anything this constructor does with the instance can
 * only rely on properties declared above this line.
 */
val coordinator = AppointmentRequestValidator(this)

/**
 * The getter runs on every access, so each call asks the locator for the repository again.
 */
private val profileInteractor: ProfileRepository
    get() = interactorLocator.getProfileInteractor()

val cityZipInteractor = AppointmentAvailabilityUseCase(interactorLocator, schedulers, FeatureFlags)

fun bookAppointment(data: AppointmentData): Completable {
    return doctorSpecialtyInteractor.submitAppointment(data)
}

/**
 * profileInteractor is read once here, so the state flow keeps the repository the locator returned
 * at construction time.
 */
val appointmentStarter = AppointmentStateFlow(schedulers, profileInteractor, this, cityZipInteractor)

fun getDoctorSpecialties(profileId: String, forceRefresh: Boolean = false): Single<List<Specialty2>> {
    return doctorSpecialtyInteractor.getDoctorSpecialties(profileId, forceRefresh)
}

/**
 * Fails with NoSuchElementException when no specialty has the identifier specialtyId.
 */
fun getSpecialty(profileId: String, specialtyId: String, forceRefresh: Boolean = false): Single<Specialty2> {
    // Only the first specialty with a matching identifier is emitted, and later duplicates are
    // ignored.
    return getDoctorSpecialties(profileId, forceRefresh)
        .compose(schedulers.applySingle())
        .flattenAsObservable { it }
        .filter { it.identifier == specialtyId }
        .firstOrError()
}

val doctorCache = AppointmentTypeMapper()

fun getDisplayName(profileId: String): Single<String> {
    // singleOrError fails when the profile source completes empty or emits more than one profile.
    return profileInteractor
        .getProfile(profileId, false)
        .map { it.displayName }
        .singleOrError()
        .compose(schedulers.applySingle())
}

/**
 * Delegates to the gateway's getReasons and passes doctorType as the type argument.
 */
fun getDoctorsByType(profileId: String, doctorType: String, forceRefresh: Boolean = false): Single<List<Option>> {
    return doctorSpecialtyInteractor.getReasons(
            profileId, doctorType, forceRefresh
        )
}

fun getPrimaryAddress(profileId: String): Single<CityZip> {
    return profileInteractor
        .getProfile(profileId, false)
        .singleOrError()
        .compose(schedulers.applySingle())
        .flatMap { profile: Profile ->
            val address = profile.address
            // The fallback applies only when both city and zip are null or empty. A profile with
            // city "" and zip "10115" returns CityZip("", "10115").
            if (address.city.isNullOrEmpty() && address.zip.isNullOrEmpty()) {
                return@flatMap loadPrimaryProfileAddress()
            }
            Single.create { emitter: SingleEmitter<CityZip> ->
                emitter.onSuccess(
                    CityZip(
                        address.city,
                        address.zip,
                    ),
                )
            }
        }
}

private fun loadPrimaryProfileAddress(): Single<CityZip> {
    return profileInteractor
        .getProfiles()
        .singleOrError()
        .compose(schedulers.applySingle())
        .flatMap { profiles: List<Profile> ->
            var profileData: CityZip? = null
            // The first profile flagged as primary wins. With no primary profile or an empty list,
            // the result is a CityZip with both fields empty rather than an error.
            for (profile in profiles) {
                if (profile.isPrimary) {
                    profileData = CityZip(
                        profile.address.city,
                        profile.address.zip,
                    )
                    break
                }
            }
            val cityZip = profileData
            return@flatMap Single.create { emitter: SingleEmitter<CityZip> ->
                emitter.onSuccess(cityZip ?: CityZip())
            }
        }
}

class CityZip(val city: String = "", val zip: String = "") : Serializable

fun clearCache() {
    doctorSpecialtyInteractor.refresh()
}

fun validateAddress(address: String, plz: String): Single<Boolean> {
    // Both checks must pass. The address is valid only if something remains after trim, so "  "
    // fails. An error from zipValidator fails the zipped Single.
    return Single.zip(
        Single.just(address.trim().length > 0),
        zipValidator.validate(plz),
        BiFunction<Boolean, Boolean, Boolean> { isAddressValid: Boolean, isPlzValid: Boolean ->
            isAddressValid && isPlzValid
        },
    )
}

/**
 * The comparison is inclusive and nothing is trimmed: with maxLength 10, a 10-character string
 * yields true and an 11-character string yields false.
 */
fun validateLength(newInfo: String, maxLength: Int): Single<Boolean> {
    return Single.create { emitter ->
        emitter.onSuccess(newInfo.length <= maxLength)
    }
}
}
