/*
 * Turns NotificationService's local broadcasts into PushData items. The constructor builds one
 * Observable whose create block registers a BroadcastReceiver for four actions and unregisters it
 * on cancellation. share makes the first subscriber trigger the registration and the last
 * subscriber's dispose trigger the removal. observePushData returns that same instance to every
 * caller.
 */
package de.quaneza.mobile.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.quaneza.mobile.data.notifications.PushDataSource;

import io.reactivex.Observable;

/**
 * The pushes that NotificationService passes on as local broadcasts, one per push, reduced to
 * their type. The broadcasts are received while at least one observer is subscribed; all
 * observers share one receiver.
 */
public class PushNotificationReceiver implements PushDataSource {

    private final Observable<PushData> pushes;

    public PushNotificationReceiver(Context context) {
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context.getApplicationContext());
        // A subscriber arriving after all others have left starts a new registration, so no
        // broadcasts are received in between.
        pushes = Observable.<PushData>create(emitter -> {
            final BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    final PushType type = typeOf(intent.getAction());
                    // Broadcasts whose action typeOf doesn't map are dropped without emitting.
                    if (type != null) {
                        emitter.onNext(new PushData(type));
                    }
                }
            };
            final IntentFilter filter = new IntentFilter();
            // These four actions must match the cases of typeOf: an action missing from the filter
            // is never received, and one missing from typeOf is never emitted.
            filter.addAction(NotificationService.CHAT_ACTION);
            filter.addAction(NotificationService.DOCUMENT_ACTION);
            filter.addAction(NotificationService.TIMELINE_ACTION);
            filter.addAction(NotificationService.TODO_ACTION);
            broadcasts.registerReceiver(receiver, filter);
            emitter.setCancellable(() -> broadcasts.unregisterReceiver(receiver));
        }).share();
    }

    /**
     * A null action yields null too, since equals on the constant returns false for null.
     */
    private static PushType typeOf(String action) {
        if (NotificationService.CHAT_ACTION.equals(action)) {
            return PushType.CHAT_MESSAGE;
        } else if (NotificationService.DOCUMENT_ACTION.equals(action)) {
            return PushType.DOCUMENT;
        } else if (NotificationService.TIMELINE_ACTION.equals(action)) {
            return PushType.TIMELINE_EVENT;
        } else if (NotificationService.TODO_ACTION.equals(action)) {
            return PushType.TODO;
        }
        return null;
    }

    @Override
    public Observable<PushData> observePushData() {
        return pushes;
    }
}
