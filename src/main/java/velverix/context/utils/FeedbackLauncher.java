package velverix.context.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import velverix.context.ui.PushNotifier;

/**
 * Offers a feedback form to the user as a notification whose tap opens the form.
 */
public class FeedbackLauncher {

    private static final int NOTIFICATION_ID = 10340;
    private static final String CHANNEL_ID = "appice_default_channel";
    private static Context appContext = null;

    public static void launchFeedback(Context context, String url) {
        appContext = context.getApplicationContext();
        Intent form = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        form.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pending = PendingIntent.getActivity(appContext, NOTIFICATION_ID, form,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(PushNotifier.getResourceId(appContext, "drawable", "ic_notification"))
                .setContentTitle("We would like your feedback")
                .setContentText("Tap to tell us what you think")
                .setContentIntent(pending)
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "default",
                    NotificationManager.IMPORTANCE_HIGH));
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    public static void dismissFeedback() {
        if (appContext != null) {
            NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(NOTIFICATION_ID);
        }
    }
}
