/*
 * Resets onboarding by passing every configured profile feature to markShown, then calling reset
 * on the interactions recorder for each integer key in prefKeysList, in that order.
 */
package de.quaneza.mobile.onboarding

import de.quaneza.mobile.interactions.InteractionsRecorder
import de.quaneza.mobile.data.profile.ProfileFeature

class OnboardingPrefsCleaner(
    private val interactions: InteractionsRecorder,
    private val onboardingShownUseCase: OnboardingShownUseCase,
    private val prefKeysList: List<Int>,
    private val profileFeatureList: List<ProfileFeature>,
) { fun clearOnboarding() { profileFeatureList.forEach { onboardingShownUseCase.markShown(it) }; prefKeysList.forEach { interactions.reset(it) } } }
