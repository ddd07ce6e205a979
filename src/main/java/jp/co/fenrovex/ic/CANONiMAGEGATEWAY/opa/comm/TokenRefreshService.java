/*
 * Responds to each Firebase token refresh by fetching the current device token and writing it into
 * the app's private preferences, overwriting whatever token was stored before.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.comm;

import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.DebugLog;

/**
 * Token refresh service.
 */
public class TokenRefreshService extends FirebaseInstanceIdService {

    // debug log
    private static final String TAG = "TokenRefreshService";

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        // Runs after the superclass handling on every refresh, so the stored value is replaced
        // each time the token changes.
        storeRegistrationId();
    }

    /**
     * Obtain and store a device token
     *
     * デバイストークン取得と保存
     */
    private void storeRegistrationId() {

        try {
            String deviceToken = FirebaseInstanceId.getInstance().getToken();
            DebugLog.d(TAG, "device token obtained");

            // Store a device token
            SharedPreferences.Editor pref =
                    getSharedPreferences(
                            "0",
                            MODE_PRIVATE).edit();
            pref.putString("900", deviceToken);
            // commit writes synchronously and its boolean result is not checked; an exception from
            // the fetch or the write is caught below and only logged, and nothing new is stored.
            pref.commit();

        } catch (Exception e) {
            // Error
            DebugLog.d(TAG, "Failed get token.", e);

        }
    }
}
