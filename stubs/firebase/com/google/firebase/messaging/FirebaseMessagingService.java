/*
 * Plain stand-in for the Firebase push SDK's FirebaseMessagingService, so the app builds without
 * it. No push service is rebuilt: nothing delivers messages; a caller or test may pass a
 * RemoteMessage to onMessageReceived directly.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called with each received message. Does nothing here; subclasses handle the message.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
