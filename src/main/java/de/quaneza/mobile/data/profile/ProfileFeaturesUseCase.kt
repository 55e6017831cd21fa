/*
 * Works out which features the user's profiles offer. getSupportedFeatures unpacks every profile
 * list the repository emits and runs four availability checks for each profile id. It turns each
 * result into a feature array and merges all the arrays into one set, so a feature shared by
 * several profiles appears once. The Single emits only after the profile stream completes, and it
 * fails if any check fails.
 */
package de.quaneza.mobile.data.profile

import de.quaneza.mobile.data.appointment.AppointmentAvailabilityUseCase
import de.quaneza.mobile.data.chat.LoggedInStateProvider
import de.quaneza.mobile.data.chat.VideoConsultationSupport
import de.quaneza.mobile.data.documents.UploadEligibility
import io.reactivex.Single
import io.reactivex.SingleSource

class ProfileFeaturesUseCase(
    private val profileInteractor: ProfileRepository,
    private val uploadDocumentFeatureSupportUseCase: UploadEligibility,
    private val chatFeatureSupportUseCase: LoggedInStateProvider,
    private val appointmentAvailabilityUseCase: AppointmentAvailabilityUseCase,
    private val videoConsultationFeatureSupportUseCase: VideoConsultationSupport
) {

    // Collects the features supported by any of the profiles.
    fun getSupportedFeatures(): Single<Array<ProfileFeature>> {
        return profileInteractor.getProfiles()
            .flatMapIterable(::flattenProfiles)
            .map(::profileIdOf)
            .flatMapSingle(::loadFeatures)
            .collect(::newFeatureSet, ::addFeatures)
            .map(::toFeatureArray)
    }

    private fun profileIdOf(profile: Profile) = profile.id

    private fun flattenProfiles(profiles: List<Profile>) = profiles

    private fun loadFeatures(profileId: String): SingleSource<Array<ProfileFeature>> {
        // Zip waits for all four checks and then calls buildFeatures once with their results.
        return Single.zip(
            this.uploadDocumentFeatureSupportUseCase.observeUploadAbilityFor(profileId),
            this.chatFeatureSupportUseCase.observeLoggedIn(),
            this.appointmentAvailabilityUseCase.getAvailability(profileId),
            this.videoConsultationFeatureSupportUseCase.checkVideoConsultationSupport(profileId),
            this::buildFeatures
        )
    }

    private fun buildFeatures(
        canUploadDocument: UploadEligibility.UploadEligibilityState,
        canStartChat: Boolean,
        canBookAppointment: AppointmentAvailabilityUseCase.Availability,
        canVideoConsultation: Boolean
    ): Array<ProfileFeature> {
        val features = mutableSetOf<ProfileFeature>()
        if (canUploadDocument.isAvailable) {
            features.add(ProfileFeature.FEATURE_UPLOAD_DOCUMENT)
        }
        if (canBookAppointment.isAvailable) {
            features.add(ProfileFeature.FEATURE_BOOK_APPOINTMENT)
        }
        // A logged-in chat state enables both the chat and the call feature.
        if (canStartChat) {
            features.add(ProfileFeature.FEATURE_START_CHAT)
            features.add(ProfileFeature.FEATURE_START_CALL)
        }
        if (canVideoConsultation) {
            features.add(ProfileFeature.FEATURE_VIDEO_CONSULTATION)
        }
        return features.toTypedArray()
    }

    private fun newFeatureSet() = mutableSetOf<ProfileFeature>()

    private fun addFeatures(set: MutableSet<ProfileFeature>,
                            features: Array<ProfileFeature>) {
        set.addAll(features)
    }

    private fun toFeatureArray(set: Set<ProfileFeature>) = set.toTypedArray()

}
