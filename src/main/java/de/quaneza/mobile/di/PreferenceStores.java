/*
 * Holds the app's key-value stores as static fields shared across the app. initialize must run
 * first: it saves the application context and eagerly builds the session, permanent, shared and
 * health-prompt preference stores. The chat store and device-id provider wrap two of those stores
 * on first request. The encrypted, PIN and settings stores are built on first request from the
 * saved context. clearAll wipes the session data, secure storage, PIN state and the ongoing
 * payment store.
 */
package de.quaneza.mobile.di;

import android.content.Context;

import de.quaneza.mobile.R;
import de.quaneza.mobile.interactions.InteractionsStore;
import de.quaneza.mobile.data.chat.AnonymousConversationStore;
import de.quaneza.mobile.data.documents.payment.PaymentDocumentStore;
import de.quaneza.mobile.data.util.DeviceIdProvider;
import de.quaneza.mobile.data.util.EncryptedPreferences;
import de.quaneza.mobile.data.util.KeyValueStore;
import de.quaneza.mobile.data.util.SharedPreferencesStore;
import de.quaneza.mobile.pin.PinManager;

public class PreferenceStores {

    /**
     * Application context saved by initialize; the lazily built encrypted, PIN and settings stores
     * read it, so their getters depend on initialize having run.
     */
    private static Context appContext;
    /**
     * Backs the chat store and is wiped by clearAll, unlike the permanent store.
     */
    private static KeyValueStore sessionStore;
    private static KeyValueStore permanentStore;
    private static SharedPreferencesStore sharedPreferences;
    private static AnonymousConversationStore chatStore;
    private static SharedPreferencesStore healthPromptsPreferences;
    private static DeviceIdProvider permanentSettings;
    private static InteractionsStore paymentSettings;
    private static KeyValueStore secureStore;
    private static PaymentDocumentStore ongoingPaymentStore;
    private static PinManager pinStore;
    private static KeyValueStore settingsStore;

    private PreferenceStores() {
    }

    /**
     * Wraps sessionStore on first call; if this runs before initialize, the cached store captures
     * a null backing store and keeps it.
     */
    public static synchronized AnonymousConversationStore getChatStore() {
        if (chatStore == null) {
            chatStore = new AnonymousConversationStore(sessionStore);
        }

        return chatStore;
    }

    /**
     * Built once over the permanent store, which clearAll never touches, so whatever this provider
     * keeps survives a clear.
     */
    public static synchronized DeviceIdProvider getPermanentSettings() {
        if (permanentSettings == null) {
            permanentSettings = new DeviceIdProvider(permanentStore);
        }

        return permanentSettings;
    }

    /**
     * Plain getter with no lazy creation: null until initialize has run, and unsynchronized
     * because the field is only written by initialize.
     */
    public static KeyValueStore getHealthPromptsPreferences() {
        return healthPromptsPreferences;
    }

    public synchronized static InteractionsStore getPaymentSettings() {
        return paymentSettings;
    }

    /**
     * Kept in its own encrypted preferences file named "ongoing_payment", separate from the
     * "secure" file.
     */
    public static synchronized PaymentDocumentStore getOngoingPaymentStore() {
        if (ongoingPaymentStore == null) {
            ongoingPaymentStore = new PaymentDocumentStore(
                new EncryptedPreferences(appContext, "ongoing_payment")
            );
        }

        return ongoingPaymentStore;
    }

    public static synchronized PinManager getPinStore() {
        if (pinStore == null) {
            pinStore = new PinManager(appContext);
        }

        return pinStore;
    }

    public static SharedPreferencesStore getSharedPreferences() {
        return sharedPreferences;
    }

    public static synchronized KeyValueStore getSecureStore() {
        if (secureStore == null) {
            secureStore = new EncryptedPreferences(appContext, "secure");
        }

        return secureStore;
    }

    public static synchronized KeyValueStore getSettingsStore() {
        if (settingsStore == null) {
            settingsStore = new SharedPreferencesStore(appContext, "settings");
        }

        return settingsStore;
    }

    /**
     * Package-private and called from ServiceLocator2.init with the application context. Calling
     * it again replaces the eager stores, but lazily cached objects such as the chat store keep
     * the instances they were built with.
     */
    static void initialize(final Context context) {
        appContext = context.getApplicationContext();
        sessionStore = new SharedPreferencesStore(context, "session_store");
        permanentStore = new SharedPreferencesStore(context, "permanent_store");
        sharedPreferences = new SharedPreferencesStore(context, R.string.pref_shared_preference_name);
        healthPromptsPreferences =
            new SharedPreferencesStore(context, R.string.pref_healthprompts_preference_name);
        paymentSettings = new InteractionsStore(context);
    }

    /**
     * Wipes session-scoped data only; the permanent, settings, shared and health-prompt stores are
     * left as they are.
     */
    public static synchronized void clearAll() {
        // Going through the getters creates each store first, so the clear reaches it even if
        // nothing had asked for it before.
        if (getSecureStore() != null) {
            secureStore.clear();
        }

        if (sessionStore != null) {
            sessionStore.clear();
        }

        if (getPinStore() != null) {
            pinStore.clear();
            // After the PIN data is cleared, the validated flag is also set to false.
            pinStore.setValidated(false);
        }

        if (getOngoingPaymentStore() != null) {
            ongoingPaymentStore.reset();
        }
    }
}
