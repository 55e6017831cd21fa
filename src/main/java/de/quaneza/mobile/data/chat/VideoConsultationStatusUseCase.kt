package de.quaneza.mobile.data.chat

import de.quaneza.mobile.data.profile.Profile
import de.quaneza.mobile.data.profile.ProfileAttributeState
import de.quaneza.mobile.data.profile.ProfileRepository
import io.reactivex.Observable

/**
 * The video consultation state of the active profile, read once per subscription: company
 * (collective) contracts use another app, otherwise the profile's attribute and the consent decide;
 * the app keeps consents on the primary profile (ConsentChangeUseCase), so it is read there.
 */
class VideoConsultationStatusUseCase(private val profileRepository: ProfileRepository) {
    class VideoConsultationStatus(val isCollective: Boolean, val isEnabled: Boolean, val isConsentGranted: Boolean)

    val status: Observable<VideoConsultationStatus>
        get() = profileRepository.getProfile().take(1).flatMap { profile ->
            profileRepository.getProfiles().take(1).map { profiles ->
                VideoConsultationStatus(
                    with(Profile) { profile.isCompany() },
                    profile.videoConsultationAttr == ProfileAttributeState.STATE_ENABLED,
                    profiles.first { it.isPrimary }.videoConsultationConsent == Profile.Consent.ACCEPTED
                )
            }
        }
}
