package de.quaneza.mobile.data.chat

import de.quaneza.mobile.pin2.ServiceLocator
import io.reactivex.Single

/**
 * Whether the profile offers video consultations (its attribute is there, enabled or not).
 */
class VideoConsultationSupport(private val locator: ServiceLocator) {
    fun checkVideoConsultationSupport(profileId: String): Single<Boolean> =
        locator.getProfileInteractor().getProfile(profileId, false).firstOrError().map { it.isVideoConsultationSupported() }
}
