/*
 * Base for onboarding step events: each nested subclass fixes its own event id and forwards a
 * result string, which is sent alone under result. COMPLETE and SKIP are the result values
 * offered, but the constructor accepts any string.
 */
package de.quaneza.mobile.analytics.events

import android.os.Bundle
import de.quaneza.mobile.support.BundleBuilder

abstract class OnboardingEvent(eventId: String, @ResultParam val result: String) :
    AnalyticsEvent(eventId) {

    /**
     * Marker kept at runtime and placed on every result parameter, including those of the nested
     * subclasses.
     */
    @Retention(AnnotationRetention.RUNTIME)
    annotation class ResultParam

    /**
     * The base bundle is not used here, so result is the only parameter sent.
     */
    override fun toBundle(): Bundle? = BundleBuilder().putString("result", result).bundle

    companion object {
        const val COMPLETE = "complete"
        const val SKIP = "skip"
    }

    /**
     * The nested classes differ only in event id, so a new onboarding step needs one more subclass
     * of the same form.
     */
    class OnboardTariffBenefitsSearchEvent(@ResultParam result: String) :
        OnboardingEvent("onboard_tariff_benefits_search", result)

    class OnboardDocumentsFilterEvent(@ResultParam result: String) :
        OnboardingEvent("onboard_documents_filter", result)

    class OnboardTimelineCheckupEvent(@ResultParam result: String) :
        OnboardingEvent("onboard_timeline_checkup", result)

    class OnboardProfileSettingsEvent(@ResultParam result: String) :
        OnboardingEvent("onboard_profile_settings", result)

    class OnboardDocumentsPaidEvent(@ResultParam result: String) :
        OnboardingEvent("onboard_documents_paid", result)

    class OnboardConciergeAttachEvent(@ResultParam result: String) :
        OnboardingEvent("onboard_concierge_attach", result)

    class OnboardConciergeResolveEvent(@ResultParam result: String) :
        OnboardingEvent("onboard_concierge_resolve", result)

    class OnboardConciergeResolvedEvent(@ResultParam result: String) :
        OnboardingEvent("onboard_concierge_resolved", result)

    class OnboardConciergeBookingActionEvent(@ResultParam result: String) :
        OnboardingEvent("onboard_concierge_booking_action", result)
}
