/*
 * Three-page onboarding for the document scanner, run by the OnboardingController base, which
 * receives the fixed page list and the tracking name. On view creation it restyles the activity's
 * navigation bar. When onboarding finishes, it records an interaction and asks the parent
 * controller to restart its upload flow.
 */
package de.quaneza.mobile.main.documents.upload

import android.content.Context
import android.view.View
import de.quaneza.mobile.R
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.main.onboarding.OnboardingController
import de.quaneza.mobile.main.onboarding.OnboardingPage
import de.quaneza.mobile.deeplinks.util.setLightNavigationBar
import de.quaneza.mobile.deeplinks.util.setNavigationBarColor

/**
 * Shows onboarding for scanner.
 */
class ScanOnboardingController : OnboardingController() {

    private val screenName = "onboarding_scan"

    override val trackingName: String
            get() = screenName

    /**
     * Built once per instance, and the pages getter returns this same list.
     */
    private val onboardingPages = listOf(
        OnboardingPage(
            R.drawable.ic_documents_onboarding_1,
            R.string.Onboarding_ScanPageTitle,
            R.string.Onboarding_ScanPageDescription
        ),
        OnboardingPage(
            R.drawable.ic_documents_onboarding_2,
            R.string.Onboarding_ScanMultiplePagesTitle,
            R.string.Onboarding_ScanMultiplePagesDescription
        ),
        OnboardingPage(
            R.drawable.ic_documents_onboarding_3,
            R.string.Onboarding_ScanBackgroundTitle,
            R.string.Onboarding_ScanBackgroundDescription
        )
    )

    override val pages: List<OnboardingPage>
        get() = onboardingPages

    override fun onViewCreated(view: View, context: Context) {
        super.onViewCreated(view, context)
        // Both calls are skipped whenever getActivity() returns null.
        getActivity()?.setNavigationBarColor(R.color.navigation_bar_color)
        getActivity()?.setLightNavigationBar()
    }

    /**
     * The cast needs getParentController() to be a ScanController. Any other type throws ClassCastException.
     */
    override fun onFinish() {
        // The interaction is recorded before the cast below, so it is recorded even when the cast
        // throws.
        ServiceLocator2.provideInteractionsRecorder().recordNext(R.string.inter_view_onboarding_scan)
        (getParentController() as DocumentUploadController).restartFlow()
    }
}
