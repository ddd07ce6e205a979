/*
 * Plain stand-in for the Firebase push SDK's FirebaseInstanceIdService, so the app builds without
 * it. No push service is rebuilt: nothing refreshes tokens; a caller or test may call
 * onTokenRefresh directly.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called when the instance token changes. Does nothing here; subclasses store the new token.
     */
    public void onTokenRefresh() {
    }
}
