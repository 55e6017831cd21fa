package de.quaneza.mobile.data.documents

import de.quaneza.mobile.data.auth.AuthInteractor
import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.ProfileAttributeState
import de.quaneza.mobile.data.profile.ProfileRepository
import io.reactivex.Single

/**
 * Whether documents can be uploaded: the profile's can_upload_documents attribute decides (not supported,
 * disabled or enabled), and an account that is only signed in on the device (freemium) uploads nothing.
 */
class UploadEligibility(private val profileRepository: ProfileRepository, private val authInteractor: AuthInteractor) {

    /** Over all profiles: available when one of them supports uploads, enabled when one has them enabled. */
    fun observeUploadAbility(): Single<UploadEligibilityState> =
        profileRepository.getProfiles().take(1).singleOrError().map { stateOf(it) }

    fun observeUploadAbilityFor(profileId: String): Single<UploadEligibilityState> =
        profileRepository.getProfile(profileId, false).take(1).singleOrError().map { stateOf(listOf(it)) }

    private fun stateOf(profiles: List<Profile>): UploadEligibilityState {
        if (authInteractor.needsDeviceLogin()) return UploadEligibilityState(isAvailable = false, isEnabled = false)
        return UploadEligibilityState(
            isAvailable = profiles.any { it.canUploadAttr != ProfileAttributeState.STATE_NOT_SUPPORTED },
            isEnabled = profiles.any { it.canUploadAttr == ProfileAttributeState.STATE_ENABLED }
        )
    }

    data class UploadEligibilityState(val isAvailable: Boolean, val isEnabled: Boolean)
}
