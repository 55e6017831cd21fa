/*
 * Builds a map from string keys to hint instances, creating each hint with the same
 * InteractionsRecorder. The companion object defines the keys, and init fills the map once. The
 * map is public and mutable, so callers can add or replace entries after construction.
 */
package de.quaneza.mobile.hint

import de.quaneza.mobile.interactions.InteractionsRecorder
import de.quaneza.mobile.main.chat.AttachDocumentFeatureHint
import de.quaneza.mobile.main.chat.ChatArchiveFeatureHint
import de.quaneza.mobile.main.chat.ChatDetailArchiveHint
import de.quaneza.mobile.main.documents.ExportSwipeOnboardingController
import de.quaneza.mobile.main.documents.PaidMarkFeatureHintController
import de.quaneza.mobile.main.documents.PaidMarkSwipeOnboardingController
import de.quaneza.mobile.main.documents.filter.DocumentFilterFeatureHint
import de.quaneza.mobile.main.profile.BenefitsSearchHint
import de.quaneza.mobile.main.profile.ProfileSettingsFeatureHint
import de.quaneza.mobile.main.profile.ProfileTariffsSwipeHint
import de.quaneza.mobile.main.FeatureHintPrompt
import de.quaneza.mobile.main.timeline.TodoFeatureHint

class HintRegistry(interactions: InteractionsRecorder) {

    /**
     * Holds one hint per key; putting an existing key replaces the earlier hint.
     */
    val hints: MutableMap<String, Hint> = HashMap()

    companion object {

        const val PROFILE_SETTINGS_HINT = "profile_settings_hint"
        const val PROFILE_SWIPE_TARIFF_HINT = "profile_swipe_tariff_hint"

        const val DOCUMENT_MARK_HINT = "document_mark_hint"
        const val DOCUMENT_SWIPE_ACTION_EXPORT = "document_swipe_action_export"
        const val DOCUMENT_FILTER_HINT = "document_filter_hint"

        const val DOCUMENT_SWIPE_ACTION_PAID_MARK = "document_swipe_action_paid_mark"

        // This key is registered with a ChatDetailArchiveHint in init.
        const val RESOLVE_HINT = "resolve_hint"
        const val CHAT_ARCHIVED_HINT = "chat_archived_hint"
        const val CHAT_ATTACH_DOC = "chat_attach_doc"

        const val TARIFF_BENEFITS_SEARCH = "tariff_benefits_search"

        // This key maps to a FeatureHintPrompt instance.
        const val CTA_BUTTON = "cta_button"
        const val TODO_BUTTON = "todo_button"
    }

    /**
     * Each of the twelve companion keys is registered exactly once. Every hint is constructed at
     * this point, whether or not it is ever shown.
     */
    init {
        hints[RESOLVE_HINT] = ChatDetailArchiveHint(interactions)
        hints[PROFILE_SETTINGS_HINT] = ProfileSettingsFeatureHint(interactions)
        hints[DOCUMENT_MARK_HINT] = PaidMarkFeatureHintController(interactions)
        hints[DOCUMENT_SWIPE_ACTION_EXPORT] = ExportSwipeOnboardingController(interactions)
        hints[DOCUMENT_SWIPE_ACTION_PAID_MARK] = PaidMarkSwipeOnboardingController(interactions)
        hints[CHAT_ATTACH_DOC] = AttachDocumentFeatureHint(interactions)
        hints[DOCUMENT_FILTER_HINT] = DocumentFilterFeatureHint(interactions)
        hints[TARIFF_BENEFITS_SEARCH] = BenefitsSearchHint(interactions)
        hints[PROFILE_SWIPE_TARIFF_HINT] = ProfileTariffsSwipeHint(interactions)
        hints[CTA_BUTTON] = FeatureHintPrompt(interactions)
        hints[CHAT_ARCHIVED_HINT] = ChatArchiveFeatureHint(interactions)
        hints[TODO_BUTTON] = TodoFeatureHint(interactions)
    }
}
