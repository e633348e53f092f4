/*
 * Builds and posts one system notification per call from a JSON payload, using a background
 * AsyncTask. Each public entry point stores its Context in the instance field and starts a
 * NotificationTask with bitmaps the caller supplies; the task itself loads no images and only
 * decides whether to use them. Under a lock on the class, the task reads short payload keys for
 * the texts, icons, buttons, visibility, expanded style and sound or vibration. It then wires
 * broadcast PendingIntents for the tap, the dismissal and each button. The static notification id
 * and request code counters are shared by all tasks, and each posted notification and each
 * PendingIntent takes a fresh value from them.
 */
package velverix.context.ui;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.ContextSdk;
import velverix.context.counthandler.ActionEventReceiver;
import velverix.context.counthandler.NotificationEventReceiver;
import velverix.context.utils.DeviceUtils;

public class PushNotifier {
    /**
     * Set by each entry point before its task is built, because the task's constructor reads it
     * for variable substitution and doInBackground reads it again when the task runs.
     */
    private Context context = null;
    /**
     * Shared by every instance and raised once per posted notification, just before notify, so the
     * extras' "n" value (current + 1) matches the posted id.
     */
    private static int notificationId = 10342;
    /**
     * Raised before every PendingIntent, so no two PendingIntents in the process reuse a request
     * code.
     */
    private static int requestCode = 90999;

    /**
     * Resolves a resource by name and type in the app's own package; getIdentifier yields 0 when
     * nothing matches, and any exception also maps to 0.
     */
    public static int getResourceId(Context context, String resourceType, String pVariableName) {
        try {
            return context.getResources().getIdentifier(pVariableName, resourceType, context.getPackageName());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Starts a task without bitmaps, so the notification gets no big picture and falls back to the
     * app icon for its large icon. Only the payload and campaign id reach the task, and exceptions
     * from starting it are swallowed.
     */
    public void showNotificationUrl(Context context, String title, String payload, String campaignId, int pos) {
        this.context = context;
        try {
            NotificationTask task = new NotificationTask(payload, campaignId, null, null);
            // On Honeycomb and later the thread pool lets tasks start in parallel; the class lock
            // in doInBackground still builds them one at a time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Same as showNotificationUrl, but the caller's bitmaps become the large icon and the big
     * picture when the payload also names those images.
     */
    public void showNotificationBitmaps(Context context, String campaignId, String payload, Bitmap biglargeImage, Bitmap bigImage) {
        this.context = context;
        try {
            NotificationTask task = new NotificationTask(payload, campaignId, biglargeImage, bigImage);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Inner, non-static class, so it reads the outer context field rather than holding its own.
     */
    class NotificationTask extends AsyncTask<Void, Void, Void> {

        private String payload = "";
        private String campaignId = "";
        private Bitmap largeIcon = null;
        private Bitmap bigPicture = null;

        /**
         * Custom-variable substitution runs here, on the caller's thread, with the context the
         * entry point has just set.
         */
        public NotificationTask(String _payload, String _campaignId, Bitmap largeImage, Bitmap bigImage) {
            payload = DeviceUtils.replaceCustomVariables(_payload, context);
            campaignId = _campaignId;
            largeIcon = largeImage;
            bigPicture = bigImage;
        }

        /**
         * Every exception is printed, and the result is always null.
         */
        @Override
        protected Void doInBackground(Void... params) {

            try {
                // the notification ids and request codes are shared by all tasks
                synchronized (PushNotifier.class) {
                    buildAndShow(context);
                }
                return null;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

        /**
         * Parses the payload once and fills one builder step by step. Most steps have their own
         * try, so a missing key drops only that feature, while a payload that is not valid JSON
         * ends the method before anything is posted.
         */
        private void buildAndShow(Context context) {

            int icon = 0;
            try {

                JSONObject data = new JSONObject(payload);
                NotificationCompat.Builder mBuilder = null;
                // The constructor that takes a channel id is missing in older support libraries;
                // NoSuchMethodError then selects the context-only constructor. If neither exists,
                // the builder stays null and the outer catch ends the method without posting.
                try {
                    mBuilder = new NotificationCompat.Builder(context, "appice_default_channel");
                } catch (NoSuchMethodError er) {
                    try {
                        mBuilder = new NotificationCompat.Builder(context);
                    } catch (NoSuchMethodError er1) {

                    }
                }

                mBuilder.setAutoCancel(true);

                // Fallback chain for the app icon: the manifest icon, then the banner on API 20
                // and above, then drawables named "ic_notification" and "avatar". The result is
                // kept in icon for the large-icon fallback below.
                try {
                    ApplicationInfo ai = DeviceUtils.getCachedApplicationInfo(context);
                    icon = ai.icon;
                    if (icon == 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                            icon = ai.banner;
                        }
                        if (icon == 0) {
                            icon = context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName());
                            if (icon == 0) {
                                icon = context.getResources().getIdentifier("avatar", "drawable", context.getPackageName());
                            }
                        }
                    }

                    // A "notificationSmallIcon" custom variable overrides the app icon when it
                    // names a drawable, or failing that a mipmap, in this package.
                    int iconID = 0;
                    String iconName = (String)ContextSdk.getCustomVariable("notificationSmallIcon", context);
                    if (iconName != null && iconName.length() > 0) {
                        iconID = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
                        if(iconID == 0)
                        {
                            iconID = context.getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
                        }
                    }

                    if (iconID != 0) {
                        mBuilder.setSmallIcon(iconID);
                    } else {
                        mBuilder.setSmallIcon(icon);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


                String imageUrl = null;

                // getString throws when "ni" is missing, which skips the whole block, so no large
                // icon is set at all. When "ni" is present but empty, the app icon bitmap is used
                // instead.
                try {
                    imageUrl = data.getString("ni");
                    // A value that does not start with "http" gets a fixed base host, with its
                    // trailing slash cut, as a prefix. Only emptiness is tested afterwards, so the
                    // prefix never changes the branch taken.
                    if (imageUrl != null && imageUrl.length() > 0 && !imageUrl.startsWith("http")) {
                        String aiceUrl = "https://cdn.sdk-host.example/";
                        aiceUrl = aiceUrl.substring(0, aiceUrl.length() - 1);
                        imageUrl = aiceUrl + imageUrl;
                    }

                    if (imageUrl != null && imageUrl.length() > 0 && largeIcon != null) {
                        mBuilder.setLargeIcon(largeIcon);
                    } else {
                        if (icon != 0) {
                            // The cast throws for icons that are not bitmaps, such as vector
                            // drawables; the catch then leaves the large icon unset.
                            Drawable d = ContextCompat.getDrawable(context, icon);
                            Bitmap b = ((BitmapDrawable)d).getBitmap();
                            mBuilder.setLargeIcon(b);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // "nh" and "nd" give the title and body; a missing key leaves an empty string,
                // which is also used as the ticker.
                String title = "";
                String text = "";
                try {
                    title = data.getString("nh");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    text = data.getString("nd");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mBuilder.setTicker(title);
                mBuilder.setContentTitle(title);
                mBuilder.setContentText(text);

                // Each button broadcasts to ActionEventReceiver with its own request code. With
                // FLAG_UPDATE_CURRENT, a shared code would let one button's extras overwrite
                // another's. A button without "nh" or "et" throws and stops the loop, but buttons
                // already added stay.
                try {
                    JSONArray actionArray = data.getJSONArray("actions");
                    if (actionArray != null && actionArray.length() > 0) {
                        for (int i = 0; i < actionArray.length(); i++) {
                            JSONObject button = actionArray.getJSONObject(i);
                            String bText = button.getString("nh");
                            Intent actionIntent = new Intent(context, ActionEventReceiver.class);
                            actionIntent.putExtra("f", "c");
                            String et = button.getString("et");
                            String eu = button.optString("eurl");
                            if (eu != null && eu.length() > 0)
                                actionIntent.putExtra("r", "exturl");
                            else
                                actionIntent.putExtra("r", "");
                            actionIntent.putExtra("u", eu);
                            actionIntent.putExtra("i", campaignId);
                            actionIntent.putExtra("x", et);
                            actionIntent.putExtra("n", notificationId + 1);
                            // Button ids count up from 2001: for example, i = 0 gives 2001 and i =
                            // 2 gives 2003.
                            actionIntent.putExtra("bi", 2000 + i + 1);
                            actionIntent.putExtra("bt", bText);
                            requestCode++;
                            PendingIntent actionPending = PendingIntent.getBroadcast(context, requestCode, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            mBuilder.addAction(0, bText, actionPending);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                try {
                    // A missing "vi" and any unknown value both give public visibility.
                    String visibility = data.optString("vi", "public");
                    switch (visibility) {
                        case "public":
                            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                            break;
                        case "private":
                            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
                            break;
                        case "secret":
                            mBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
                            break;
                        default:
                            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                            break;
                    }
                } catch (Exception e) {
                }

                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                String eText = null;
                String eImage = null;
                try {
                    eText = data.getString("end");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // "eni" is prefixed in the same way as "ni" and is likewise tested only for
                // emptiness.
                try {
                    eImage = data.getString("eni");
                    if (eImage != null && eImage.length() > 0 && !eImage.startsWith("http")) {
                        String aiceUrl = "https://cdn.sdk-host.example/";
                        aiceUrl = aiceUrl.substring(0, aiceUrl.length() - 1);
                        eImage = aiceUrl + eImage;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A big picture needs both a non-empty "eni" and a caller-supplied bitmap, and its
                // summary falls back to the body text when "end" is empty. Otherwise a non-empty
                // "end" selects big-text style; with neither, the default collapsed style stays.
                if (eImage != null && eImage.length() > 0 && bigPicture != null) {
                    NotificationCompat.BigPictureStyle bStyle = new NotificationCompat.BigPictureStyle();
                    if (eText != null && eText.length() > 0)
                        bStyle.setSummaryText(eText);
                    else
                        bStyle.setSummaryText(text);

                    try {
                        bStyle.bigPicture(bigPicture);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    mBuilder.setStyle(bStyle);
                } else if (eText != null && eText.length() > 0) {
                    NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                    try {
                        bigStyle.bigText(eText);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    mBuilder.setStyle(bigStyle);
                }

                // A "cmd" of "#transactional", in any letter case, adds t="t" to both the tap
                // intent and the delete intent.
                boolean trans = false;
                String cmd = data.optString("cmd");
                if (cmd != null && cmd.length() > 0) {
                    if (cmd.equalsIgnoreCase("#transactional")) {
                        trans = true;
                    }
                }

                // Tap intent to NotificationEventReceiver with f="c". r is "exturl" only when
                // "eurl" is non-empty, and the URL and optional "cdata" are URL-encoded. A missing
                // "eurl" stays "", which encodes to "".
                try {
                    String eu = "";
                    String et = "";
                    String er = "";
                    try {
                        eu = data.getString("eurl");
                        if (eu != null && eu.length() > 0)
                            er = "exturl";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        et = data.getString("et");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    Intent intent = new Intent(context, NotificationEventReceiver.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("f", "c");
                    bundle.putString("r", er);
                    bundle.putString("u", URLEncoder.encode(eu, "UTF-8"));
                    String cdata = data.optString("cdata");
                    if (cdata != null && cdata.length() > 0)
                        bundle.putString("ex", URLEncoder.encode(cdata, "UTF-8"));
                    bundle.putString("i", campaignId);
                    bundle.putString("x", et);
                    bundle.putInt("n", notificationId + 1);
                    if (trans)
                        bundle.putString("t", "t");
                    intent.putExtras(bundle);
                    requestCode++;
                    PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(pending);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Dismissal intent with f="d"; it carries only the campaign id and the
                // transactional flag.
                try {
                    Intent intent = new Intent(context, NotificationEventReceiver.class);
                    intent.putExtra("f", "d");
                    intent.putExtra("i", campaignId);
                    if (trans)
                        intent.putExtra("t", "t");
                    requestCode++;
                    PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setDeleteIntent(pending);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Defaults are set on the built Notification, so they are applied after build()
                // rather than through the builder.
                Notification notification = mBuilder.build();

                // Both stay true when their key is missing or is not a boolean.
                boolean sound = true;
                boolean vibrate = true;

                try {
                    sound = data.getBoolean("sound");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    vibrate = data.getBoolean("vibrate");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Vibration also needs the VIBRATE permission, and lights are always on. For
                // example, vibrate=true and sound=false without the permission gives lights only.
                if (vibrate) {
                    if (DeviceUtils.hasPermission(context, Manifest.permission.VIBRATE) && sound)
                        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
                    else if (sound)
                        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
                    else if (DeviceUtils.hasPermission(context, Manifest.permission.VIBRATE))
                        notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
                    else
                        notification.defaults = Notification.DEFAULT_LIGHTS;
                } else {
                    if (sound)
                        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
                    else
                        notification.defaults = Notification.DEFAULT_LIGHTS;
                }
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Raising the counter before notify makes the posted id equal the "n" extra put in
                // every intent above, since the class lock spans the whole build.
                notificationId++;
                // On Android O and above the channel is registered under the same id the builder
                // was given; registering an existing id again does not create a second channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CharSequence name = "default";
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel channel = new NotificationChannel("appice_default_channel", name, importance);
                    mNotificationManager.createNotificationChannel(channel);
                }
                mNotificationManager.notify(notificationId, notification);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
