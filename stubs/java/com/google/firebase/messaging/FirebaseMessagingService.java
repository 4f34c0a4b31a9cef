/*
 * Unlike Firebase, the token lives only in this app's private preferences. One daemon thread polls
 * the push URL every 300 ms and hands each push to whichever service instance is current. Without
 * the msharp.server.host property, no thread starts and nothing arrives.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (Google's push service is not
// available here). When the system starts the app's messaging service, the app gets its push token
// (made once per install) through onNewToken, and then the pushes the chat server queued for that
// token (the push stand-in at http://<msharp.server.host>:5280/push/<token>), data pushes and
// notification pushes, through onMessageReceived, oldest first, on a background thread, as the
// real SDK does. One delivery thread per process serves the messaging service created last.
public class FirebaseMessagingService extends Service {
    private static final String TAG = "FirebaseMessaging";
    private static final String SERVER_HOST = System.getProperty("msharp.server.host");
    private static volatile FirebaseMessagingService receiver;
    private static volatile String newToken;
    private static Thread delivery;
    private String token;

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
            newToken = token;
        }
        receiver = this;
        synchronized (FirebaseMessagingService.class) {
            if (delivery == null && SERVER_HOST != null) {
                delivery = new Thread(FirebaseMessagingService::deliver, "Firebase-Messaging-Intent-Handle");
                delivery.setDaemon(true);
                delivery.start();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (receiver == this) {
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    private static void deliver() {
        while (true) {
            FirebaseMessagingService service = receiver;
            try {
                if (service != null) {
                    // newToken is set only when onCreate had to make the token, so, unlike
                    // Firebase, onNewToken never follows a token read back from preferences.
                    if (service.token.equals(newToken)) {
                        newToken = null;
                        service.onNewToken(service.token);
                    }
                    for (RemoteMessage message : fetch(service.token)) {
                        service.onMessageReceived(message);
                    }
                }
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                Log.w(TAG, "push delivery: " + e);
            }
        }
    }

    private static RemoteMessage[] fetch(String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + SERVER_HOST + ":5280/push/"
                + URLEncoder.encode(token, "UTF-8")).openConnection();
        JSONArray pushes;
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            pushes = new JSONArray(scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "[]");
        }
        RemoteMessage[] messages = new RemoteMessage[pushes.length()];
        for (int i = 0; i < messages.length; i++) {
            JSONObject push = pushes.getJSONObject(i);
            JSONObject data = push.optJSONObject("data");
            Map<String, String> map = new HashMap<>();
            for (Iterator<String> keys = data != null ? data.keys() : Collections.emptyIterator(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, data.getString(key));
            }
            JSONObject notification = push.optJSONObject("notification");
            messages[i] = new RemoteMessage(map, push.getLong("sentTime"), notification == null ? null
                    : new RemoteMessage.Notification(notification.optString("title", null), notification.optString("body", null)));
        }
        return messages;
    }
}
