package de.quaneza.mobile.notifications;

import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.quaneza.mobile.data.util.DebugLog;
import de.quaneza.mobile.deeplink.ChatDeepLink;
import de.quaneza.mobile.deeplink.DeepLink;
import de.quaneza.mobile.deeplink.DeepLinks;
import de.quaneza.mobile.deeplink.DocumentDeepLink;
import de.quaneza.mobile.deeplink.TimelineDeepLink;
import de.quaneza.mobile.deeplink.TodoDeepLink;

public class NotificationService extends FirebaseMessagingService {

    public static final String DEEPLINK_KEY = "deeplink";

    public static final String CHAT_ACTION = "push_notif_chat";
    public static final String TIMELINE_ACTION = "push_notif_timeline";
    public static final String DOCUMENT_ACTION = "push_notif_document";
    public static final String TODO_ACTION = "push_notif_todo";
    public static String CHAT_MESSAGE_TYPE = "chat_message";

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        remoteMessage.getData();

        String userId = remoteMessage.getData().get("user_id");
        String message = remoteMessage.getData().get("message");

        String uri = remoteMessage.getData().get(DEEPLINK_KEY);
        DebugLog.debug("notification received '" + uri + "'");

        if (uri == null) {
            return;
        }

        // The checks below pick the first matching type; for example, a ChatDeepLink yields
        // push_notif_chat and an intent with just that action.
        DeepLink deepLink = DeepLinks.INSTANCE.resolve(Uri.parse(uri), null);
        String action = null;
        if(deepLink instanceof ChatDeepLink) {
            action = NotificationService.CHAT_ACTION;
        }else if(deepLink instanceof DocumentDeepLink) {
            action = NotificationService.DOCUMENT_ACTION;
        }else if(deepLink instanceof TimelineDeepLink) {
            action = NotificationService.TIMELINE_ACTION;
        }else if(deepLink instanceof TodoDeepLink) {
            action = NotificationService.TODO_ACTION;
        }

        if (action == null) {
            return;
        }

        DebugLog.debug("notification with action '" + action + "'");
        final Intent intent = new Intent(action);
        // Local broadcasts reach only receivers registered in this app's process through
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public void onNewToken(String s) {
        DebugLog.debug("New token received");
        // Routes through onTokenRefreshed, which clears any pending deletion flag before
        // registering the new token.
        NotificationSubscriptions.onTokenRefreshed();
    }
}
