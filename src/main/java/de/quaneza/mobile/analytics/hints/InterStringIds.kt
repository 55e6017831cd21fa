/*
 * Collects string resource ids that serve as keys for recorded interactions, so every caller reads
 * and writes the same key through one shared name. The prefixes group the keys: VIEW-style master
 * and onboarding screens, FEATUREHINT entries, TOUCH actions, and the review-prompt state read by
 * ReviewPromptStore.
 */
package de.quaneza.mobile.analytics.hints

import de.quaneza.mobile.R

/**
 * Interaction strings resource ids.
 */
object InterStringIds {

    const val TIMELINE_MASTER = R.string.inter_view_timeline_master

    const val CHAT_MASTER = R.string.inter_view_chat_master

    const val DOCUMENT_MASTER = R.string.inter_view_document_master

    const val PROFILE_MASTER = R.string.inter_view_profile_master

    const val ONBOARDING_SCAN = R.string.inter_view_onboarding_scan

    /**
     * Each FEATUREHINT key stands for one hint; two constants pointing at the same resource id
     * would share one stored value.
     */
    const val FEATUREHINT_CHAT_RESOLVE = R.string.inter_view_featurehint_chat_resolve

    const val FEATUREHINT_CHAT_ARCHIVE = R.string.inter_view_featurehint_chat_archive

    const val FEATUREHINT_CHAT_ATTACH_DOC = R.string.inter_view_featurehint_chat_attach_doc

    const val FEATUREHINT_PROFILE_SETTINGS = R.string.inter_view_featurehint_profile_settings

    const val FEATUREHINT_PROFILE_TARIFFS_CARD_SWIPE = R.string.inter_view_featurehint_profile_tariffs_card_swipe

    const val FEATUREHINT_DOCUMENT_PAID_MARK = R.string.inter_view_featurehint_document_paid_mark

    const val FEATUREHINT_DOCUMENT_SWIPE_ACTION_EXPORT = R.string.inter_view_featurehint_document_swipe_action_export

    const val FEATUREHINT_DOCUMENT_SWIPE_ACTION_PAID_MARK = R.string.inter_view_featurehint_document_swipe_action_paid_mark

    const val FEATUREHINT_DOCUMENT_FILTER = R.string.inter_view_featurehint_document_filter

    const val FEATUREHINT_BENEFITS_SEARCH = R.string.inter_view_featurehint_benefits_search

    const val FEATUREHINT_GLOBAL_CTA = R.string.inter_view_featurehint_global_cta

    const val FEATUREHINT_TODO = R.string.inter_view_featurehint_todo

    const val PAYMENT_CONSENT = R.string.inter_view_payment_consent

    const val TOUCH_TIMELINE_OPEN_CHECKUPS = R.string.inter_touch_timeline_open_checkups

    const val TOUCH_GLOBAL_CTA = R.string.inter_touch_global_cta

    /**
     * ReviewPromptStore reads and writes this key as a time through the recorder's getTime and
     * setTime.
     */
    const val POSITIVE_TIMESTAMP_LAST = R.string.inter_positive_inter_timestamp_last

    /**
     * ReviewPromptStore stores its count property under this key through getCount and setCount.
     */
    const val IN_APP_REVIEW_SHOW_ATTEMPT_VERSION = R.string.inter_in_app_review_show_attempt_version
}
