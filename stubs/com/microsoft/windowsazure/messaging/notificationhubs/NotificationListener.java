// Stand-in for com.microsoft.windowsazure.messaging.notificationhubs.NotificationListener
// (com.microsoft.azure:notification-hubs-android-sdk, 1.x API): the SDK is not served.
package com.microsoft.windowsazure.messaging.notificationhubs;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

public interface NotificationListener {
    void onPushNotificationReceived(Context context, RemoteMessage message);
}
