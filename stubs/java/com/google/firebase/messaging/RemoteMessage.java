package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// Stand-in for Firebase Cloud Messaging's RemoteMessage (Google's push service is not available
// here): a push with its data map, the time it was sent and an optional notification part.
public class RemoteMessage {
    private final Map<String, String> data;
    private final long sentTime;
    private final Notification notification;

    /** A data push sent now. */
    public RemoteMessage(Map<String, String> data) {
        this(data, System.currentTimeMillis(), null);
    }

    public RemoteMessage(Map<String, String> data, long sentTime, Notification notification) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
        this.sentTime = sentTime;
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public long getSentTime() {
        return sentTime;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
