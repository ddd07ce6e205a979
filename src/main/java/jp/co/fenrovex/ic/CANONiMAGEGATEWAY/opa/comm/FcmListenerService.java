package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.comm;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.EULAActivity;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.LoginActivity;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.R;
import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.WebActivity;

/**
 * Receiving service of push notification.
 */
public class FcmListenerService extends FirebaseMessagingService {

    /**
     * channel id
     */
    public static final String CHANNEL_ID = "opa_channel_01";

    /**
     * notification channel name
     */
    public static final CharSequence CHANNEL_NAME = "opa_channel";

    /**
     * notification id
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * notification channel description
     */
    public static final String CHANNEL_DESC = "This is opa channel";

    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_TITLE   = "title";

    /**
     * Checks the running tasks and the process state to see whether the app is in front, and the
     * tasks to see whether LoginActivity or WebActivity tops some task, then passes the result to
     * sendNotification.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Only the data payload is read; the notification title comes from its "message" entry,
        // and a missing entry gives a null title.
        Map<String, String> data = remoteMessage.getData();

        // Exists task that type with LoginActivity ?
        ActivityManager aMgr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at up to 100 tasks, most recent first; element 0 is taken as the top task.
        List<ActivityManager.RunningTaskInfo> tasks = aMgr.getRunningTasks(100);

        boolean isMyApp = false;
        boolean isStartLogin = false;
        boolean isStartWebView = false;

        if (tasks != null && !tasks.isEmpty()) {
            ActivityManager.RunningTaskInfo top = tasks.get(0);
            String topName = top.topActivity.getClassName();

            if (topName != null) {
                // Matching is by substring, so any top activity whose class name contains the
                // package name counts as this app. The own tasks stay listed while the app is in
                // the background, so the process must also be in the foreground.
                int pos = topName.indexOf(getPackageName());
                ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
                ActivityManager.getMyMemoryState(state);
                if (pos >= 0 && state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    isMyApp = true;
                }
            }

            // The first task topped by LoginActivity or WebActivity ends the scan, so at most one
            // of the two flags is set, following task order.
            for (ActivityManager.RunningTaskInfo task : tasks) {
                topName = task.topActivity.getClassName();

                if (topName != null && topName.equals(getPackageName() + ".LoginActivity")) {
                    isStartLogin = true;
                    break;
                }

                if (topName != null && topName.equals(getPackageName() + ".WebActivity")) {
                    isStartWebView = true;
                    break;
                }
            }
        }

        sendNotification(data, isStartLogin, isStartWebView, isMyApp);
    }

    /**
     * In the foreground nothing is posted: LoginActivity is brought up directly if it tops a task,
     * otherwise the message is dropped. In the background a notification opens LoginActivity,
     * WebActivity or EULAActivity, in that order of preference.
     */
    private void sendNotification(Map<String, String> data,
                                  boolean isStartLogin,
                                  boolean isStartWebView,
                                  boolean isMyApp) {
        NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (isMyApp == true) {
            // if myapp
            if (isStartLogin) {
                // if exists LoginActivity, start LoginActivity
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("From", "PUSHGCM");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            // show nothing

        } else {
            // if not myapp, notify with an intent to LoginActivity/WebActivity/EULAActivity
            Intent intent;
            if (isStartLogin) {
                // if exists LoginActivity, start LoginActivity
                intent = new Intent(this, LoginActivity.class);
                intent.putExtra("From", "PUSHGCM");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            } else if (isStartWebView) {
                // CLEAR_TOP with SINGLE_TOP reuses an existing WebActivity instance instead of
                // stacking a new one on top of it.
                intent = new Intent(this, WebActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            } else {
                intent = new Intent(this, EULAActivity.class);
                intent.putExtra("StartFrom", "Gcm");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // CANCEL_CURRENT with request code 0 discards any earlier PendingIntent, so a tap
            // always carries this intent's target and extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            // Registration repeats on every message; for an existing ID the system updates only
            // name and description, and importance, lights and vibration stay as first created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Notification channel
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);

                // Notification description
                channel.setDescription(CHANNEL_DESC);

                // Reflect notification
                channel.enableLights(true);

                // Set led color
                channel.setLightColor(Color.RED);

                // Vibration setting
                channel.enableVibration(true);

                // Vibration pattern
                long[] vibrationPatter = new long[] { 100, 200, 300, 400, 500, 400, 300, 200, 400 };

                channel.setVibrationPattern(vibrationPatter);

                // Badge settings on launcher
                channel.setShowBadge(false);

                // Register notification
                notificationManager.createNotificationChannel(channel);
            }

            // Build notification
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setSmallIcon(R.drawable.ic_stat_notify_msg);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
            // Tapping removes the notification. NOTIFICATION_ID is fixed at 1, so each new message
            // replaces the one shown before.
            mBuilder.setAutoCancel(true);
            mBuilder.setContentTitle(data.get(EXTRA_MESSAGE));
            mBuilder.setChannelId(CHANNEL_ID);

            // Show notification
            notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }
}
