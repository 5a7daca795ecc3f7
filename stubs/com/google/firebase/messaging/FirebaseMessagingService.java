// Stand-in for Firebase Cloud Messaging's service: a plain Service whose callbacks a caller
// (a test) invokes with a RemoteMessage or a token; no messages arrive from outside.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
