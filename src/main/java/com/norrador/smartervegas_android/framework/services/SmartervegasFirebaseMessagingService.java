/*
 * Handles Firebase Cloud Messaging events: a new registration token is only logged, and each
 * incoming message becomes a local notification whose tap opens MainActivity. The text is the
 * notification payload's body, or failing that the data payload's message value. Every data entry
 * is copied onto the launch intent, and a few keys are also copied under notification-prefixed
 * names.
 */
package com.norrador.smartervegas_android.framework.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.ui.activities.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;


public class SmartervegasFirebaseMessagingService extends FirebaseMessagingService {

    static String TAG = "SmartervegasFirebaseMessagingService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("FIREBASE NEW_TOKEN", token);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        String notificationMessage = null;

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            notificationMessage = remoteMessage.getNotification().getBody();
        }

        // The data map is used only when there is no notification payload or it has no body. If
        // neither source has text, the notification is posted with null content text.
        if (notificationMessage == null && remoteMessage.getData() != null && remoteMessage.getData().containsKey("message")) {
            notificationMessage = remoteMessage.getData().get("message");
        }
        sendNotification(notificationMessage, remoteMessage.getData());
    }


    private void sendNotification(String message, Map<String, String> data) {
        Intent intent = new Intent(this, MainActivity.class);

        if (data != null) {

            // Each key is first copied verbatim, so notificationId ends up put twice with the same
            // value. categoryId is also parsed to an int, and a non-integer value throws
            // NumberFormatException before any notification is posted.
            for (String key : data.keySet()) {

                intent.putExtra(key, data.get(key));

                if (key.equals("notificationId")) {
                    intent.putExtra("notificationId", data.get(key));
                }else if (key.equals("action")) {
                    intent.putExtra("notificationAction", data.get(key));
                } else if (key.equals("target")) {
                    intent.putExtra("notificationTarget", data.get(key));
                } else if (key.equals("voucherId")) {
                    intent.putExtra("notificationVoucherId", data.get(key));
                } else if (key.equals("categoryId")) {
                    intent.putExtra("notificationCategoryId", Integer.parseInt(data.get(key)));
                }
            }
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A random request code keeps each PendingIntent distinct, so one notification's extras do
        // not overwrite another's. FLAG_ONE_SHOT lets it be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, new Random().nextInt() /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "SmarterVegas").setSmallIcon(R.mipmap.sv_launcher1)
                        .setContentTitle("SmarterVegas")
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On API 26 and later the channel must exist before notify. Creating it on every message
        // is allowed because an existing id is reused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "SmarterVegas";
            NotificationChannel channel = new NotificationChannel(channelId,
                "SmarterVegas Notification",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // A random id means each message adds a new notification instead of replacing an earlier
        // one; only a repeated id would replace one.
        notificationManager.notify(new Random().nextInt() /* ID of notification */, notificationBuilder.build());
    }

}
