/*
 * Upgrades locally stored preferences from older app versions by running numbered steps in order
 * and then recording version 6. The stored version comes from the ConsentStore that
 * ServiceLocator2.getRemoteConfig returns, and every step whose threshold is above it runs. With a
 * stored 0, every step runs (the first also needs notifications enabled); with 6, none runs. The
 * steps pass flags forward: FeatureHintMigration copies hints from the ConsentStore's store into
 * session_store, and FeatureHintViewMigration turns session flags into view counts in
 * interactions_store. The last two steps then merge and delete those counts, so the order of the
 * steps matters.
 */
package de.quaneza.mobile.onboarding2

import android.content.Context
import de.quaneza.mobile.R
import de.quaneza.mobile.data.util.KeyValueStore
import de.quaneza.mobile.data.util.SharedPreferencesStore
import de.quaneza.mobile.di.PreferenceStores
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.notifications.NotificationSubscriptions
import de.quaneza.mobile.support.ConsentStore
import kotlin.math.max

class DataMigrations {

    companion object {

        // Runs every migration newer than the stored version, then stores the latest version.
        fun migrate(context: Context) {
            // The same ConsentStore supplies the version, the old feature hints and the final
            // version write.
            val preferences = ServiceLocator2.getRemoteConfig()

            val version = preferences.getCurrentVersion()

            // Only a stored version of exactly 0 with notifications enabled deletes the push
            // token; any other stored version skips this step.
            if (version == 0 && NotificationSubscriptions.isNotificationsEnabled()) {
                NotificationResetMigration().migrate()
            }

            if (version < 2) ActiveProfileReset().migrate()

            // The later checks use a less-than comparison, so an install several versions behind
            // catches up in one run. For example, a stored 2 skips the first two steps and runs
            // steps 3, 4, 5 and 6 in that order.
            if (version < 3) {
                // Each block opens its stores by name on its own, so a store is only created when
                // its step actually runs.
                val sessionStore = SharedPreferencesStore(context, "session_store")
                FeatureHintMigration(preferences, sessionStore).migrate()
            }

            if (version < 4) {
                val sessionStore = SharedPreferencesStore(context, "session_store")
                val interactionsStore = SharedPreferencesStore(context, "interactions_store")
                FeatureHintViewMigration(sessionStore, interactionsStore).migrate()
            }

            if (version < 5) {
                val interactionsStore = SharedPreferencesStore(context, "interactions_store")
                ConciergeViewMigration(interactionsStore).migrate()
            }

            if (version < 6) {
                val interactionsStore = SharedPreferencesStore(context, "interactions_store")
                InteractionsCleanup(interactionsStore).migrate()
            }

            // This is written after the steps no matter which ones ran, so a later launch starts
            // at 6 and skips them all. A new step needs its own check above and a higher number
            // here.
            VersionWriter(preferences).setVersion(6)
        }
    }

    class NotificationResetMigration {

        fun migrate() {
            NotificationSubscriptions.deleteToken()
        }
    }

    class ActiveProfileReset {

        fun migrate() {
            // Reset the value of the active profile id.
            PreferenceStores.getSharedPreferences().remove(R.string.pref_latest_active_profile_id)
        }
    }

    /**
     * Moves feature-hint flags from prefs.store into sessionStore. A session key is set to true
     * when an old key is present, and the old key is removed afterwards.
     */
    class FeatureHintMigration(private val prefs: ConsentStore, private val sessionStore: KeyValueStore) {

        fun migrate() {
            val featureHintStore = prefs.store

            if (featureHintStore.containsKey("featurehint_concierge_appointment")) {
                sessionStore.putBoolean("onboarding_feature_feature_book_appointment", true)
                featureHintStore.removeKey("featurehint_concierge_appointment")
            }

            // The current_version key serves only as a marker here and in the document-scan
            // branch. It is removed at the very end so both checks still see it.
            if (featureHintStore.containsKey("current_version")) {
                sessionStore.putBoolean("onboarding_feature_feature_video_consultation", true)
                sessionStore.putBoolean("onboarding_feature_feature_start_chat", true)
                sessionStore.putBoolean("onboarding_feature_feature_start_call", true)
                sessionStore.putBoolean("featurehint_profile_settings", true)
            }

            if (featureHintStore.containsKey("featurehint_concierge")) {
                sessionStore.putBoolean("onboarding_feature_feature_video_consultation", true)
                sessionStore.putBoolean("onboarding_feature_feature_start_chat", true)
                sessionStore.putBoolean("onboarding_feature_feature_book_appointment", true)
                sessionStore.putBoolean("onboarding_feature_feature_start_call", true)

                featureHintStore.removeKey("featurehint_concierge")
            }

            // The upload flag is set when either the document-scan key or current_version exists,
            // but only the document-scan key is removed here.
            if (featureHintStore.containsKey("featurehint_document_scan") || featureHintStore.containsKey("current_version")) {
                sessionStore.putBoolean("feature_upload_document", true)
                featureHintStore.removeKey("featurehint_document_scan")
            }

            // Unlike the branches above, these three flags are copied whether or not the old key
            // exists, using false when it is missing, so the session value always ends up written.
            sessionStore.putBoolean("scan_onboarding_shown", featureHintStore.getBoolean("scan_onboarding_shown", false))
            featureHintStore.removeKey("scan_onboarding_shown")

            sessionStore.putBoolean(
                "featurehint_chat_resolve",
                featureHintStore.getBoolean("featurehint_chat_resolve", false)
            )
            featureHintStore.removeKey("featurehint_chat_resolve")
            sessionStore.putBoolean(
                "featurehint_document_paid_mark",
                featureHintStore.getBoolean("featurehint_document_paid_mark", false)
            )
            featureHintStore.removeKey("featurehint_document_paid_mark")

            // The profile_settings flag may already be true from the current_version branch. Using
            // the session value as the default keeps it true when the old store lacks the key,
            // while an old value that is present overrides it, so an old false beats a session
            // true.
            sessionStore.putBoolean(
                "featurehint_profile_settings",
                featureHintStore.getBoolean("featurehint_profile_settings", sessionStore.getBoolean("featurehint_profile_settings", false))
            )
            featureHintStore.removeKey("featurehint_profile_settings")

            featureHintStore.removeKey("current_version")

        }
    }

    /**
     * Turns each session flag that is true into a view count of 1 in interactions and removes the
     * flag. A flag that is false or missing leaves both stores unchanged.
     */
    class FeatureHintViewMigration(private val session: KeyValueStore, private val interactions: KeyValueStore) {

        fun migrate() {
            if (session.getBoolean("scan_onboarding_shown", false)) {
                interactions.putInt("view_onboarding_scan", 1)
                session.removeKey("scan_onboarding_shown")
            }

            if (session.getBoolean("featurehint_chat_resolve", false)) {
                interactions.putInt("view_featurehint_chat_resolve", 1)
                session.removeKey("featurehint_chat_resolve")
            }

            if (session.getBoolean("featurehint_chat_attach_doc", false)) {
                interactions.putInt("view_featurehint_chat_attach_doc", 1)
                session.removeKey("featurehint_chat_attach_doc")
            }

            if (session.getBoolean("featurehint_profile_settings", false)) {
                interactions.putInt("view_featurehint_profile_settings", 1)
                session.removeKey("featurehint_profile_settings")
            }

            if (session.getBoolean("featurehint_document_paid_mark", false)) {
                interactions.putInt("view_featurehint_document_paid_mark", 1)
                session.removeKey("featurehint_document_paid_mark")
            }

            if (session.getBoolean("featurehint_timeline_book_appointment", false)) {
                interactions.putInt("view_featurehint_timeline_book_appointment", 1)
                session.removeKey("featurehint_timeline_book_appointment")
            }

            if (session.getBoolean("featurehint_document_swipe_action_export", false)) {
                interactions.putInt("view_featurehint_document_swipe_action_export", 1)
                session.removeKey("featurehint_document_swipe_action_export")
            }

            if (session.getBoolean("featurehint_document_swipe_action_paid_mark", false)) {
                interactions.putInt("view_featurehint_document_swipe_action_paid_mark", 1)
                session.removeKey("featurehint_document_swipe_action_paid_mark")
            }

            if (session.getBoolean("featurehint_timeline_checkup", false)) {
                interactions.putInt("view_featurehint_timeline_checkup", 1)
                session.removeKey("featurehint_timeline_checkup")
            }

            if (session.getBoolean("featurehint_document_filter", false)) {
                interactions.putInt("view_featurehint_document_filter", 1)
                session.removeKey("featurehint_document_filter")
            }

            if (session.getBoolean("onboarding_feature_feature_upload_document", false)) {
                interactions.putInt("view_onboarding_feature_upload_document", 1)
                session.removeKey("onboarding_feature_feature_upload_document")
            }

            // The book-appointment onboarding flag maps to the timeline book-appointment view key,
            // the same key the earlier timeline branch writes, and InteractionsCleanup later
            // deletes it.
            if (session.getBoolean("onboarding_feature_feature_book_appointment", false)) {
                interactions.putInt("view_featurehint_timeline_book_appointment", 1)
                session.removeKey("onboarding_feature_feature_book_appointment")
            }

            if (session.getBoolean("onboarding_feature_feature_start_chat", false)) {
                interactions.putInt("view_onboarding_feature_start_chat", 1)
                session.removeKey("onboarding_feature_feature_start_chat")
            }

            if (session.getBoolean("onboarding_feature_feature_start_call", false)) {
                interactions.putInt("view_onboarding_feature_start_call", 1)
                session.removeKey("onboarding_feature_feature_start_call")
            }

            if (session.getBoolean("onboarding_feature_feature_video_consultation", false)) {
                interactions.putInt("view_onboarding_feature_video_consultation", 1)
                session.removeKey("onboarding_feature_feature_video_consultation")
            }
        }
    }

    /**
     * Merges the three view counts into one key holding their maximum, then removes the three
     * source keys. For example, chat 1, call 0 and consultation 2 give 2.
     */
    class ConciergeViewMigration(private val interactions: KeyValueStore) {

        fun migrate() {
            val chat = interactions.getIntValue("view_onboarding_feature_start_chat", 0)
            val call = interactions.getIntValue("view_onboarding_feature_start_call", 0)
            val consultation = interactions.getIntValue("view_onboarding_feature_video_consultation", 0)
            // Counts default to 0, so when none of the three was viewed the sum is 0 and nothing
            // is written or removed.
            if (chat + call + consultation > 0) {
                val view = max(chat, max(call, consultation))
                interactions.putInt("view_featurehint_concierge", view)

                interactions.removeKey("view_onboarding_feature_start_chat")
                interactions.removeKey("view_onboarding_feature_start_call")
                interactions.removeKey("view_onboarding_feature_video_consultation")
            }
        }
    }

    /**
     * Deletes four interaction keys outright. This includes view_featurehint_concierge, written by
     * the previous step, so after a full run from 0 that merged count does not survive.
     */
    class InteractionsCleanup(private val interactions: KeyValueStore) {

        fun migrate() {
            interactions.removeKey("view_featurehint_concierge")
            interactions.removeKey("touch_timeline_start_appointment")
            interactions.removeKey("view_onboarding_feature_upload_document")
            interactions.removeKey("view_featurehint_timeline_book_appointment")
        }
    }

    /**
     * Wraps setCurrentVersion so that migrate writes the version to the same ConsentStore it read
     * it from.
     */
    class VersionWriter(private val preferences: ConsentStore) {

        fun setVersion(version: Int) {
            preferences.setCurrentVersion(version)
        }
    }
}
