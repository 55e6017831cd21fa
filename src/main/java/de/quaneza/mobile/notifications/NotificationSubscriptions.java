/*
 * Keeps push notifications in step with a user setting and the login state. Enabling stores the
 * flag and registers the current Firebase token for the logged-in user; disabling stores the flag
 * and deletes the token. A static flag marks a running deletion so that a registration attempted
 * meanwhile is skipped, and a fresh token clears the flag and registers again.
 * NotificationSettingsImpl exposes the setting through NotificationStateStore.
 */
package de.quaneza.mobile.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.StringRes;

import com.google.firebase.messaging.FirebaseMessaging;

import de.quaneza.mobile.data.auth.AuthInteractor;
import de.quaneza.mobile.data.notifications.NotificationStateStore;
import de.quaneza.mobile.data.util.DebugLog;
import de.quaneza.mobile.di.PreferenceStores;
import de.quaneza.mobile.di.ServiceLocator2;

import java.util.concurrent.atomic.AtomicBoolean;

public class NotificationSubscriptions {

    private static final String notificationsEnabledKey = "NOTIFICATIONS_ENABLED";

    // set while a token deletion is running
    static AtomicBoolean inProgress = new AtomicBoolean(false);

    public static void createNotificationChannel(Context context, String channelId, @StringRes int channelName, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only on API 26+
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String name = context.getString(channelName);
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void disable() {
        PreferenceStores.getSettingsStore().putBoolean(notificationsEnabledKey, false);
        unsubscribe();
    }

    public static void enable() {
        // The flag must be written before updateSubscription, which rereads it and returns early
        // while it is false.
        PreferenceStores.getSettingsStore().putBoolean(notificationsEnabledKey, true);
        updateSubscription();
    }

    public static void deleteToken() {
        // Set before the request starts and cleared by whichever listener fires, so
        // updateSubscription skips registering while a deletion is pending.
        inProgress.set(true);

        DebugLog.debug("Trying to delete notification token.");
        FirebaseMessaging.getInstance().deleteToken()
                .addOnCompleteListener(aVoid -> {
                    DebugLog.debug("Notification token deleted successfully");
                    inProgress.set(false);
                })
                .addOnFailureListener(e -> {
                    DebugLog.logException(e);
                    inProgress.set(false);
                })
                .addOnCanceledListener(() -> {
                    DebugLog.debug("Notification token deletion canceled.");
                    inProgress.set(false);
                });
    }

    public static boolean isNotificationsEnabled() {
        // Defaults to true, so notifications count as enabled until the user turns them off.
        return PreferenceStores.getSettingsStore().getBoolean(notificationsEnabledKey, true);
    }

    public static void unsubscribe() {
        DebugLog.debug(" unsubscribe from notifications");
        deleteToken();
    }

    public static void onTokenRefreshed() {
        DebugLog.debug(" new token received");
        // Cleared first, otherwise updateSubscription would return at once while a deletion is
        // still flagged.
        inProgress.set(false);
        updateSubscription();
    }

    /**
     * Registers only when no deletion is flagged, the setting is on, and the user is logged in
     * without needing a device login; any failed check returns silently.
     */
    public static void updateSubscription() {
        DebugLog.debug("trying to updateSubscription");
        if (inProgress.get()) {
            return;
        }

        if (!isNotificationsEnabled()) {
            return;
        }

        AuthInteractor authInteractor = ServiceLocator2.getAuthManager();

        if (authInteractor.isLoggedOut() || authInteractor.needsDeviceLogin()) {
            return;
        }

        // The token lookup is asynchronous; a failed task or a null token is logged and ends the
        // attempt, with no retry until the next call.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful() || task.getResult() == null) {
                DebugLog.debugFormat("getInstanceId failed", task.getException());
                return;
            }

            final String token = task.getResult();
            // userId is read when the token arrives, not when updateSubscription was called.
            final String userId = authInteractor.getUserId();
            ServiceLocator2.provideNotificationsInteractor().registerToken(userId, token)
                    .subscribe(() -> DebugLog.debug("Subscribed to notifications"),
                            e -> DebugLog.logException(e));
        });

    }

    public static class NotificationSettingsImpl implements NotificationStateStore {

        @Override
        public boolean isEnabled() {
            return NotificationSubscriptions.isNotificationsEnabled();
        }

        @Override
        public void setEnabled(boolean enabled) {
            if (enabled) {
                enable();
            } else {
                disable();
            }
        }
    }
}
