/*
 * Onboarding presenter whose supported list holds only FEATURE_UPLOAD_DOCUMENT, so only that
 * feature can appear in its results.
 */
package de.quaneza.mobile.onboarding

import de.quaneza.mobile.data.profile.ProfileFeature
import de.quaneza.mobile.data.profile.ProfileFeaturesUseCase

class UploadDocumentOnboarding(
    profileFeatureSupportUseCase: ProfileFeaturesUseCase,
    onboardShownUseCase: OnboardingShownUseCase,
) : OnboardingPresenter(
    profileFeatureSupportUseCase, onboardShownUseCase, listOf(ProfileFeature.FEATURE_UPLOAD_DOCUMENT),
)
