/*
 * Handles push messages from the Notification Hubs SDK, reading the title, body and data payload
 * out of each Firebase RemoteMessage.
 */
package com.norrador.smartervegas_android.framework;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.microsoft.windowsazure.messaging.notificationhubs.NotificationListener;

import java.util.Map;

public class CustomNotificationListener implements NotificationListener {
    public CustomNotificationListener() {

    }

    @Override
    public void onPushNotificationReceived(Context context, RemoteMessage message) {
        // A data-only message has no notification part, so the null checks leave title and body
        // null instead of throwing.
        RemoteMessage.Notification notification = message.getNotification();
        String title = notification != null ? notification.getTitle() : null;
        String body = notification != null ? notification.getBody() : null;
        Map<String, String> data = message.getData();
    }
}
