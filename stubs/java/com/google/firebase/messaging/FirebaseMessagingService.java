package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (Google's push service is not
// available here): a plain Service; whoever delivers a push calls onMessageReceived.
public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
