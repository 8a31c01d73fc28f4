/*
 * Stand-in for Firebase Cloud Messaging's service base class (not served by any registry). The
 * push host delivers a message by calling onMessageReceived with a RemoteMessage built from the
 * message's data; nothing here connects to Firebase.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
