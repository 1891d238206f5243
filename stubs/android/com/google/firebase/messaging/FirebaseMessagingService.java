// Stand-in for Firebase's FirebaseMessagingService: a Service whose callbacks the app overrides; a run or a test
// delivers a message by calling onMessageReceived with a RemoteMessage, and a new token through onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
