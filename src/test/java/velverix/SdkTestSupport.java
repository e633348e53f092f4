package velverix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velverix.activitysdk.Api;
import velverix.stub.PulseServer;

/**
 * Base of the SDK's tests: the stub server running, the host app's manifest keys
 * set, and the SDK's static state (kept across Robolectric's per-test applications)
 * cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestSupport {

    protected Application app;

    @Before
    public void setUpSdk() throws Exception {
        PulseServer.start();
        resetStatics();
        app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        if (info.applicationInfo.metaData == null) {
            info.applicationInfo.metaData = new Bundle();
        }
        info.applicationInfo.metaData.putString("com.velverix.analytics.appkey", "test-app-key");
        info.applicationInfo.metaData.putString("com.velverix.analytics.apikey", "test-api-key");
        info.applicationInfo.metaData.putString("com.velverix.analytics.appid", "test-app-id");
    }

    /** Restarts the server and lets the test's background work settle before the next test. */
    @After
    public void settle() throws Exception {
        PulseServer.start();
        int count = -1;
        while (count != PulseServer.requestCount()) {
            count = PulseServer.requestCount();
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        }
    }

    private static void resetStatics() throws Exception {
        set("velverix.context.storage.UserDataManager", "m_instance", null);
        set("velverix.context.utils.DeviceUtils", "applicationInfo", null);
        set("velverix.context.utils.DeviceUtils", "packageInfo", null);
        set("velverix.analytics.handler.AnalyticsTracker", "instance", null);
        set("velverix.activitysdk.Api", "instance", null);
        set("velverix.context.counthandler.TimeTickReceiver", "receiver", null);
        set("velverix.context.utils.FeedbackLauncher", "appContext", null);
        set("velverix.ruleengine.sync.RuleSyncTask", "running", false);
        set("velverix.context.ui.UIEeventsHandler", "isCmpgVisible", false);
    }

    private static void set(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Starts the SDK as a host app does and waits for the registration to finish (the sync alarm set). */
    protected void startSdkAndRegister() throws Exception {
        Api.getInstance().startSdk(app);
        waitFor(() -> shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm() != null);
    }

    protected String deviceId() {
        return Api.getDeviceId(app);
    }

    /** What the stub server received for this test's device on the given path. */
    protected List<PulseServer.Request> received(String path) {
        List<PulseServer.Request> list = new ArrayList<>();
        for (PulseServer.Request r : PulseServer.received(deviceId())) {
            if (r.path.equals(path)) {
                list.add(r);
            }
        }
        return list;
    }

    /** The analytics events the server received for this device, keyed by event name. */
    protected List<String> eventKeys() throws Exception {
        List<String> keys = new ArrayList<>();
        for (PulseServer.Request r : received("/i")) {
            String events = r.params.get("events");
            if (events != null) {
                org.json.JSONArray array = new org.json.JSONArray(events);
                for (int i = 0; i < array.length(); i++) {
                    keys.add(array.getJSONObject(i).getString("key"));
                }
            }
        }
        return keys;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            Thread.sleep(20);
        }
    }
}
