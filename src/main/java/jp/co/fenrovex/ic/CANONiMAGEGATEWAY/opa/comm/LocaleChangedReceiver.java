package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.comm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.R;

/**
 * BroadcastReceiver class<br>
 * <br>
 * Called when the LocaleChanged event is received<br>
 */
public class LocaleChangedReceiver extends BroadcastReceiver {

    // TAG
    private final String TAG = LocaleChangedReceiver.class.getName();

    /**
     * Called when the LocaleChanged event is received<br>
     * <br>
     * @param context context
     * @param intent received intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Check for the locale change event
        if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
            // Channel names come from string resources, so both channels are registered again
            // whenever the locale changes.
            Log.i(TAG, "ACTION_LOCALE_CHANGED is received");

            // Recreate the upload notification channel
            createUploadNotificationChannel(context);
            // Recreate the download notification channel
            createDownloadNotificationChannel(context);
        }
    }

    /**
     * Create the upload notification channel<br>
     * <br>
     * @param context context
     */
    public void createUploadNotificationChannel(Context context) {
        // Channels are only needed on O and later
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // The ID must stay unchanged: registering an existing ID only updates its name and
        // description, while a new ID would add a second channel in system settings.
        String channelId = "uploadChannelId";
        String channelName = context.getString(R.string.MNA02_058);
        // The system keeps the importance of an existing channel; changing this value only affects
        // channels not yet created.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        String description = "通知チャンネルの説明文";
        notificationChannel.setDescription(description);
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If the service is unavailable the channel is not registered and no error is reported.
        if (manager != null) {
            // Register the channel
            manager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Create the download notification channel<br>
     * <br>
     * @param context context
     */
    public void createDownloadNotificationChannel(Context context) {
        // Channels are only needed on O and later
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // Same rule as the upload channel: keep the ID stable so re-registering renames the
        // existing channel in place.
        String channelId = "downloadChannelId";
        String channelName = context.getString(R.string.MNA03_021);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        String description = "通知チャンネルの説明文";
        notificationChannel.setDescription(description);
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Register the channel
            manager.createNotificationChannel(notificationChannel);
        }
    }
}
