package velverix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velverix.activitysdk.Api;
import velverix.analytics.handler.AnalyticsTracker;
import velverix.stub.PulseServer;

/**
 * A host app's part, run under Robolectric against the stub server:
 * mvn -B test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        PulseServer.start();
        Application app = RuntimeEnvironment.getApplication();

        // what the host app's manifest holds as <meta-data>
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.velverix.analytics.appkey", "example-app-key");
        info.applicationInfo.metaData.putString("com.velverix.analytics.apikey", "example-api-key");
        info.applicationInfo.metaData.putString("com.velverix.analytics.appid", "example-app-id");

        // the one call that starts the SDK
        Api.getInstance().startSdk(app);

        // the app's screen comes up and the user buys something
        Robolectric.buildActivity(Activity.class).setup();
        Map<String, Object> purchase = new HashMap<>();
        purchase.put("item", "book");
        AnalyticsTracker.getInstance(app).recordEvent("Purchase", purchase, 1, 0);

        // registration, then the sync brings the campaigns and the first one is shown
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        long end = System.currentTimeMillis() + 15000;
        while (shadowOf(notifications).size() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Thread.sleep(1000);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("Campaign shown: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.println("The stub server received, for device " + Api.getDeviceId(app) + ":");
        for (PulseServer.Request request : PulseServer.received(Api.getDeviceId(app))) {
            System.out.println("  " + request);
        }
    }
}
