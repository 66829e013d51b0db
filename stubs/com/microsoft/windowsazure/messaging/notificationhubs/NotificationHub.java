// Stand-in for com.microsoft.windowsazure.messaging.notificationhubs.NotificationHub
// (com.microsoft.azure:notification-hubs-android-sdk, 1.x API): the SDK is not served and the hub service
// cannot be reached. The installation's tags are kept for real (also before start); start records the
// hub settings and setListener the listener; there is no network registration.
package com.microsoft.windowsazure.messaging.notificationhubs;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public final class NotificationHub {
    private static final Set<String> tags = new LinkedHashSet<>();
    private static Application application;
    private static String hubName;
    private static String connectionString;
    private static NotificationListener listener;

    private NotificationHub() {
    }

    public static synchronized void start(Application app, String hub, String connection) {
        application = app;
        hubName = hub;
        connectionString = connection;
    }

    public static synchronized void setListener(NotificationListener notificationListener) {
        listener = notificationListener;
    }

    public static synchronized boolean addTags(Collection<? extends String> newTags) {
        return tags.addAll(newTags);
    }

    public static synchronized boolean removeTags(Collection<? extends String> oldTags) {
        return tags.removeAll(oldTags);
    }

    public static synchronized Iterable<String> getTags() {
        return new ArrayList<>(tags);
    }
}
